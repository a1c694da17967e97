import javax.microedition.lcdui.Font;

/*
 * FontMetrics.java
 *
 * Maintains font metrics.
 * 
 */
public interface FontMetrics extends CharWidths {

	/**
	 * Every metric below derives from this one font, so changing it changes lineHeight,
	 * lineSpacing and charWidth.
	 */
	public static final Font   font           = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/** Height of one line of text in pixels. */
	public static final int    lineHeight     = font.getHeight() + 1 + 2;
	/** Font height plus one pixel. */
	public static final int    lineSpacing    = font.getHeight() + 1;
	/** Width of a double-width character in pixels. */
	public static final int    charWidth      = font.stringWidth("字");
}
