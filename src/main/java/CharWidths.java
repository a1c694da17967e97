/*
 * CharWidths.java
 * 
 * Character width table.
 * 
 */
public interface CharWidths {

	/** Character widths in pixels. */
	static final byte charWidthTable[] = {
		6, 2, 4, 12, 6, 9, 6, 2, 4, 4, 6, 6, 3, 6, 2, 7,
		7,6,7,7,8,7,7,7,7,7,2,3,8,6,8,6,
		8,8,7,8,8,7,7,8,8,4,6,7,7,10,8,9,
		7,9,8,8,8,8,8,12,8,8,8,4,6,4,6,5,
		6,7,7,7,7,7,6,7,7,2,5,6,2,10,7,7,
		7,7,5,6,5,7,7,10,6,7,6
	};
}
