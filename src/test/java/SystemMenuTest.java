/*
 * Walks the system menu as opened in a game: the save row (是, then a slot), volume, text speed and
 * the 是/否 row back to the title. It then opens the menu from the title, where the save row is
 * missing and volume comes first. Last, it checks that the highest text speed shows a message at
 * once.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/* The system menu in a game and from the title. */
class SystemMenuTest {

	/**
	 * Platform volume for each level, indexed by volumeLevel.
	 */
	static final int[] VOLUMES = { 0, 25, 50, 100 };

	@Test
	void inAGameItSavesSetsEachVolumeAndSpeedAndGoesBackToTheTitle() throws Exception {
		Phone.start();
		Phone.newGame();
		Phone.key(Phone.LEFT_SOFT);

		Phone.press(Canvas.LEFT); // 是
		Phone.fire();
		assertTrue(GameScreen.inSubMenu, "the slot list");
		Phone.press(Canvas.DOWN);
		Phone.fire();
		assertEquals(1, GameScreen.menuValues[5], "資料儲存完畢。");
		byte[] slots = Phone.record(4);
		// Slot 2 starts at 1340 in record 4, and its byte 1319 holds the month 1 to 12.
		// Calendar.MONTH counts from 0, hence the + 1.
		assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, slots[1340 + 1319], "slot 2's month");
		assertEquals(0, slots[1340 + 427], "slot 2's chapter");
		Phone.fire();
		assertFalse(GameScreen.inSubMenu);

		Phone.press(Canvas.DOWN);
		// Starting at level 2, four RIGHTs give 3, wrap to 0, then 1 and 2, ending where they
		// began.
		for (int level : new int[] { 3, 0, 1, 2 }) {
			Phone.press(Canvas.RIGHT);
			assertEquals(level, GameScreen.volumeLevel);
			assertEquals(VOLUMES[level], iScreen.Platform.volume);
		}
		Phone.press(Canvas.DOWN);
		for (int speed : new int[] { 3, 0, 1, 2 }) {
			Phone.press(Canvas.RIGHT);
			assertEquals(speed, GameScreen.textSpeed);
		}

		Phone.press(Canvas.DOWN);
		Phone.fire(); // 否
		// 否 leaves the menu open in scene 4.
		assertEquals(4, GameScreen.sceneState);
		Phone.press(Canvas.LEFT);
		Phone.fire(); // 是
		Phone.waitForTitleMenu();
		assertFalse(GraphicsUtil.isPlaying((byte) 0), "the music stops on the way back");
	}

	@Test
	void fromTheTitleItHasNoSaveRow() throws Exception {
		Phone.start();
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(4, GameScreen.sceneState);
		assertEquals(3, GameScreen.menuMax[0]);
		Phone.press(Canvas.RIGHT);
		assertEquals(3, GameScreen.volumeLevel, "the first row is the volume");
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.RIGHT);
		assertEquals(3, GameScreen.textSpeed, "the second row is the text speed");
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.LEFT);
		Phone.fire();
		Phone.waitForTitleMenu();
	}

	@Test
	void atTheHighestTextSpeedAMessageAppearsAtOnce() throws Exception {
		Phone.start();
		Phone.key(Phone.LEFT_SOFT);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.RIGHT);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForTitleMenu();
		Phone.newGame();
		Phone.fire();
		Phone.waitFor("the next message", () -> GameScreen.registers[202] > 0 && !GameScreen.currentMessage.startsWith("早安"));
		// The whole message, or all but one character, must be out by the first check.
		assertTrue(GameScreen.registers[201] >= GameScreen.registers[202] - 1);
	}
}
