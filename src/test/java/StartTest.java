/*
 * Checks the title screen: its soft-key labels, three items with the highlight colour moving from
 * y 165 to y 185, and the cursor wrapping both ways. It also checks the bar labels as non-black
 * pixels and that the right soft key there ends the game thread.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/* The start, the title menu and the soft-key bar. */
class StartTest {

	/**
	 * Exact 0xRRGGBB colours of the title, a plain item and the highlighted item, compared with
	 * screen pixels.
	 */
	static final int TITLE = 0x283C78;
	static final int ITEM = 0x5A5A5A;
	static final int HIGHLIGHTED_ITEM = 0xE6B428;

	@Test
	void theTitleMenuShowsItsItemsAndTheCursorMovesAndWraps() throws Exception {
		Phone.start();
		assertNull(iScreen.SoftKey.Bar.labels[0]);
		assertEquals("離開", iScreen.SoftKey.Bar.labels[1]);
		assertEquals(3, GameScreen.menuMax[0]);
		assertEquals(TITLE, Phone.pixel(5, 5));
		assertEquals(HIGHLIGHTED_ITEM, Phone.pixel(120, 165));
		assertEquals(ITEM, Phone.pixel(120, 185));

		Phone.press(Canvas.DOWN);
		assertEquals(1, GameScreen.menuValues[0]);
		// Lets the game redraw before the pixels are read.
		Thread.sleep(150);
		assertEquals(ITEM, Phone.pixel(120, 165));
		assertEquals(HIGHLIGHTED_ITEM, Phone.pixel(120, 185));
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.DOWN);
		// The cursor goes 1, 2, then 0: DOWN wraps from the last item to the first, and UP below
		// wraps from 0 to 2.
		assertEquals(0, GameScreen.menuValues[0]);
		Phone.press(Canvas.UP);
		assertEquals(2, GameScreen.menuValues[0]);
	}

	@Test
	void theSoftKeyBarShowsTheCurrentLabelsBelowThePlayArea() throws Exception {
		Phone.start();
		int[] screen = Phone.screen();
		assertFalse(drawn(screen, 0, 120), "no left label on the title menu");
		assertTrue(drawn(screen, 120, 240), "the right label 離開");
		Phone.newGame();
		Thread.sleep(150);
		screen = Phone.screen();
		assertTrue(drawn(screen, 0, 120), "the left label 選單");
		assertTrue(drawn(screen, 120, 240), "the right label 儲存");
	}

	static boolean drawn(int[] screen, int fromX, int toX) {
		// Rows 248 to 263 are the 16-pixel bar under the 248-row play area.
		for (int y = 248; y < 264; y++) {
			for (int x = fromX; x < toX; x++) {
				// Any pixel that is not black counts as drawn, so a side with no label must be all
				// black.
				if (screen[y * 240 + x] != 0) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	void exitOnTheTitleMenuEndsTheGameThread() throws Exception {
		Phone.start();
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("the game thread to end", () -> Phone.gameThread() == null);
	}
}
