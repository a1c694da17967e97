/*
 * Reaches the sample's first choice and checks its highlight twice: the answer in register 2, and
 * the row where highlightTop first finds the highlight colour at x 4.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/* Choices. */
class ChoiceTest {

	static final int HIGHLIGHT = 0xFFA436; // the last of drawChoices' fading frames

	@Test
	void theHighlightMovesAndWrapsAndFireTakesTheChosenAnswer() throws Exception {
		Phone.start();
		Phone.newGame();
		Phone.fire();
		Phone.nextMessage();
		Phone.fire();
		Phone.waitFor("the choice", Phone::choiceShown);
		Phone.fire(); // the first key shows the highlight
		int first = highlightTop();
		Phone.press(Canvas.DOWN);
		assertEquals(1, GameScreen.registers[2]);
		// One answer down moves the highlight one lineHeight2 lower.
		assertEquals(first + GameScreen.lineHeight2, highlightTop());
		Phone.press(Canvas.DOWN);
		// With two answers, DOWN from the second wraps to the first.
		assertEquals(0, GameScreen.registers[2]);
		Phone.press(Canvas.UP);
		assertEquals(1, GameScreen.registers[2]);
		Phone.fire();
		assertEquals("那我們去山上吧！", Phone.nextMessage());
		assertEquals(2, GameScreen.variables[50]);
	}

	static int highlightTop() throws InterruptedException {
		// Gives the game time to draw the moved highlight before the screen is read.
		Thread.sleep(100);
		int[] screen = Phone.screen();
		for (int y = 0; y < 248; y++) {
			if (screen[y * 240 + 4] == HIGHLIGHT) {
				return y;
			}
		}
		return -1;
	}
}
