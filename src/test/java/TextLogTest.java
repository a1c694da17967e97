/*
 * Opens the log with UP while the second message waits and expects the first message there, then
 * DOWN goes back to the game with the current message restored.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/* The text log. */
class TextLogTest {

	@Test
	void upShowsThePreviousMessageAndDownLeavesTheLog() throws Exception {
		Phone.start();
		Phone.newGame();
		Phone.fire();
		String current = Phone.nextMessage();
		Phone.press(Canvas.UP);
		assertEquals(9, GameScreen.sceneState, "the log");
		assertEquals("早安！今天天氣真好。", GameScreen.currentMessage);
		Phone.press(Canvas.DOWN);
		assertEquals(2, GameScreen.sceneState);
		assertEquals(current, GameScreen.currentMessage);
	}
}
