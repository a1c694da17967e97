import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/* Job 6: effects and label plates over the play area. */
class EffectsTest {

	@Test
	void aFlashTintsTheSceneTranslucently() throws Exception {
		Phone.start();
		Phone.newGame();
		int background = Phone.pixel(120, 5);
		Phone.playUntil("一道光閃過。");
		Thread.sleep(100);
		int tinted = Phone.pixel(120, 5);
		int flash = 0xFF6428; // colour 4 of drawFlash
		for (int shift = 0; shift <= 16; shift += 8) {
			int scene = background >> shift & 0xFF;
			int tint = flash >> shift & 0xFF;
			int shown = tinted >> shift & 0xFF;
			assertTrue(shown > Math.min(scene, tint) && shown < Math.max(scene, tint),
					Integer.toHexString(tinted) + " lies between the scene " + Integer.toHexString(background) + " and the flash colour");
		}
	}
}
