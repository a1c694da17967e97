/*
 * Changes the volume and text speed with the record stores kept as files, exits, resets both
 * fields by hand and starts again, expecting the stored values back.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/* The settings survive a restart. */
class RestartTest {

	@Test
	void volumeAndTextSpeedAreReadBackAtTheNextStart() throws Exception {
		File home = new File(System.getProperty("user.home"), ".microemulator");
		if (home.exists()) {
			// Reverse order deletes each file before its folder, so no old store can be what is
			// read back.
			Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
		Phone.start("file");
		Phone.key(Phone.LEFT_SOFT);
		// From level 2, LEFT gives volume 1; DOWN reaches the speed row, where RIGHT takes 2 to 3.
		Phone.press(Canvas.LEFT);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.RIGHT);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForTitleMenu();
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("the game thread to end", () -> Phone.gameThread() == null);

		GameScreen.volumeLevel = 2; // as a new JVM has them
		GameScreen.textSpeed = 2;
		Phone.start("file");
		assertEquals(1, GameScreen.volumeLevel, "小");
		assertEquals(3, GameScreen.textSpeed, "瞬速");
		assertEquals(25, iScreen.Platform.volume);
	}
}
