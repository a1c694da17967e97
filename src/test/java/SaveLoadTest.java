/*
 * Saves in slot 3, goes back to the title through the system menu, clears variable 50 and loads
 * the slot from the title. It expects the saved message, variable, background, sprite and music.
 * An empty slot starts from the first message.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/* The save screen, and loading from the title. */
class SaveLoadTest {

	@Test
	void aSlotSavedFromTheSaveScreenResumesAtItsMessageWhenLoadedFromTheTitle() throws Exception {
		Phone.start();
		Phone.newGame();
		Phone.playUntil("那我們去海邊吧！");
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(8, GameScreen.sceneState, "the save screen");
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.DOWN);
		Phone.fire();
		// Slots lie 1340 bytes apart in record 4, so slot 3 starts at 2 × 1340; its byte 1319 is
		// the month, 1 to 12 once saved.
		assertTrue(Phone.record(4)[2 * 1340 + 1319] != 0, "slot 3 holds a save");
		Phone.fire();
		assertEquals(2, GameScreen.sceneState, "back in the game");
		Phone.fire();
		Phone.nextMessage();

		Phone.key(Phone.LEFT_SOFT);
		// Three DOWNs reach the row back to the title, and LEFT picks 是.
		for (int i = 0; i < 3; i++) {
			Phone.press(Canvas.DOWN);
		}
		Phone.press(Canvas.LEFT);
		Phone.fire();
		Phone.waitForTitleMenu();
		// Cleared so that only the load can bring it back to 1.
		GameScreen.variables[50] = 0;

		Phone.press(Canvas.DOWN);
		Phone.fire();
		assertEquals(7, GameScreen.sceneState, "the load screen");
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.DOWN);
		Phone.fire();
		Phone.fire();
		assertEquals("那我們去海邊吧！", Phone.nextMessage());
		assertEquals(1, GameScreen.variables[50]);
		assertEquals(52, GameScreen.registers[186], "background bg01");
		assertEquals(0, GameScreen.registers[24 + 20], "sprite aoi00 in slot 0");
		assertTrue(GraphicsUtil.isPlaying((byte) 0), "the looped music again");
	}

	@Test
	void anEmptySlotStartsFromTheTop() throws Exception {
		Phone.start();
		Phone.press(Canvas.DOWN);
		Phone.fire();
		Phone.fire();
		Phone.fire();
		assertEquals("早安！今天天氣真好。", Phone.nextMessage());
	}
}
