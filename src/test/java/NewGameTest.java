/*
 * Plays the sample scenario through Phone from its first message, taking the second answer of its
 * choice, to its last message, after which fire returns to the title. The smaller tests splice in
 * a script with Phone.runScript after the first message, and one asks the canvas which image a
 * sprite rule picks.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/* A new game plays the sample scenario through its messages and choice to its end. */
class NewGameTest {

	@Test
	void aNewGamePlaysTheSampleToItsEndAndReturnsToTheTitle() throws Exception {
		Phone.start();
		assertEquals("早安！今天天氣真好。", Phone.newGame());
		assertEquals(0, GameScreen.registers[211], "the name plate of 藍");
		int bg01 = Phone.pixel(120, 5);
		assertNotEquals(0, bg01);
		assertNotEquals(bg01, Phone.pixel(20, 100), "the first sprite stands over the background");
		assertNotEquals(bg01, Phone.pixel(140, 100), "the second sprite stands over the background");

		Phone.fire();
		// The raw message keeps its '.' pause and its %3 and %0 marks, so they are part of the
		// comparison.
		assertEquals("那個.其實我有%3話%0想對妳說。", Phone.nextMessage());
		Phone.fire();
		Phone.waitFor("the choice", () -> GameScreen.registers[6] == 2);
		Phone.press(Canvas.DOWN);
		Phone.fire();
		assertEquals("那我們去海邊吧！", Phone.nextMessage());
		Phone.playUntil("故事到這裡結束了。");
		Phone.fire();
		Phone.waitForTitleMenu();
	}

	@Test
	void aMessagePastTheMiddleOfTheScreenIsTypedOut() throws Exception {
		Phone.start();
		Phone.newGame();
		Phone.runScript(20, 1, 0, 150, 164, "右邊的話", -1);
		assertEquals("右邊的話", Phone.nextMessage());
	}

	@Test
	void aSpriteAnimationWithNoFramesInTheOffsetTableLeavesTheSceneDrawn() throws Exception {
		Phone.start();
		Phone.newGame();
		Phone.runScript(12, 0, 1, 20, 1, 0, 16, 164, "眨眼", -1);
		assertEquals("眨眼", Phone.nextMessage());
	}

	@Test
	void spriteRule153ShowsTheTwentySecondImage() throws Exception {
		Phone.start();
		// Counting from 0, index 21 is the twenty-second image.
		assertEquals(21, Advp.gameCanvas.indexOfRule(153), "shizuka03");
	}
}
