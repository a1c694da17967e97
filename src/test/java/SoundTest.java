/*
 * Watches sound 0 through GraphicsUtil.isPlaying while the sample runs. It checks across a volume
 * change, across hideNotify and showNotify called straight on the canvas, after the script's stop
 * command, and after a spliced script stops an effect.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/* Music. */
class SoundTest {

	@Test
	void theMusicPlaysTakesTheVolumeAndPausesWhileTheScreenIsHidden() throws Exception {
		Phone.start();
		Phone.newGame();
		assertTrue(GraphicsUtil.isPlaying((byte) 0), "music 0 loops from the first command");
		Phone.key(Phone.LEFT_SOFT);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.LEFT);
		assertEquals(1, GameScreen.volumeLevel);
		// Level 1 maps to 25 in the table 0, 25, 50, 100 that SystemMenuTest checks.
		assertEquals(25, iScreen.Platform.volume, "小 reaches the player");
		Phone.key(Phone.LEFT_SOFT);

		Advp.gameCanvas.hideNotify();
		assertFalse(GraphicsUtil.isPlaying((byte) 0));
		Advp.gameCanvas.showNotify();
		assertTrue(GraphicsUtil.isPlaying((byte) 0), "the looped music resumes");
	}

	@Test
	void theMusicStopsOnItsStopCommand() throws Exception {
		Phone.start();
		Phone.newGame();
		assertTrue(GraphicsUtil.isPlaying((byte) 0));
		Phone.playUntil("故事到這裡結束了。");
		assertFalse(GraphicsUtil.isPlaying((byte) 0));
		Advp.gameCanvas.hideNotify();
		Advp.gameCanvas.showNotify();
		assertFalse(GraphicsUtil.isPlaying((byte) 0), "stopped music does not come back with the screen");
	}

	@Test
	void stoppingAnEffectLeavesTheMusicPlaying() throws Exception {
		Phone.start();
		Phone.newGame();
		Phone.runScript(41, -1, 0, 20, 1, 0, 16, 164, "安靜", -1);
		assertEquals("安靜", Phone.nextMessage());
		// Checked after the spliced message, so the stop command has already run.
		assertTrue(GraphicsUtil.isPlaying((byte) 0));
	}
}
