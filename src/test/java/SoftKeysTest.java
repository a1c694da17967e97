/*
 * Checks that during a game the left soft key opens and closes the system menu (with its save
 * row), and that the right one opens the save screen.
 */
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/* The soft keys that the script sets during a game. */
class SoftKeysTest {

	@Test
	void theLeftSoftKeyOpensTheSystemMenuAndTheRightOneTheSaveScreen() throws Exception {
		Phone.start();
		Phone.newGame();
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(4, GameScreen.sceneState, "the system menu");
		assertEquals(4, GameScreen.menuMax[0], "with its save row");
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(2, GameScreen.sceneState, "back in the game");
		Phone.nextMessage();
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(8, GameScreen.sceneState, "the save screen");
	}
}
