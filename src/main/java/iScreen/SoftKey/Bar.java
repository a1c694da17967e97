package iScreen.SoftKey;

/*
 * Bar.java
 *
 * The soft-key labels that Advp.paintSoftKeys draws in the bar below the play area.
 */
public class Bar {

	/** Left (0) and right (1) label; null draws none. */
	public static String[] labels = new String[2];
}
