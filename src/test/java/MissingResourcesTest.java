/*
 * Hides script.bin by renaming it, so the game stops at screen 104 on black. It then checks that
 * the left soft key loads again once the file is back and that the right one ends the game thread.
 */
import java.io.File;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/* The script cannot be read. */
class MissingResourcesTest {

	@Test
	void theLeftSoftKeyRetriesTheLoadAndTheRightOneExits() throws Exception {
		File script = new File(GameScreen.class.getResource("/script.bin").toURI());
		File away = new File(script.getPath() + ".away");
		try {
			assertTrue(script.renameTo(away));
			Phone.launch();
			Phone.waitFor("the failed load", () -> GameScreen.screenId == 104);
			Thread.sleep(150);
			assertEquals(0, Phone.pixel(120, 120), "a black screen");
			assertTrue(away.renameTo(script));
			Phone.key(Phone.LEFT_SOFT);
			Phone.waitForTitleMenu();

			assertTrue(script.renameTo(away));
			Phone.launch();
			Phone.waitFor("the failed load", () -> GameScreen.screenId == 104);
			Phone.key(Phone.RIGHT_SOFT);
			Phone.waitFor("the game thread to end", () -> Phone.gameThread() == null);
		} finally {
			// Puts the file back after a failed assertion; when it is already back this rename
			// only returns false.
			away.renameTo(script);
		}
	}
}
