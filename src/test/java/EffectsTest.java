/*
 * Checks effects by pixels: the colour at (120, 5) is read right after the game starts and
 * compared once the script reaches the message that follows each effect. The label plate is not
 * reached through the script; the test writes labelsB and the plate registers itself.
 */
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/* Effects and label plates over the play area. */
class EffectsTest {

	@Test
	void aFadeAndAQuakeChangeThePlayAreaWhileTheyRun() throws Exception {
		Phone.start();
		Phone.newGame();
		int background = Phone.pixel(120, 5);
		Phone.playUntil("四周突然暗了下來……");
		assertEquals(0, Phone.pixel(120, 5), "faded to black under the message");
		assertTrue(Phone.pixel(20, 200) != 0, "the message window stands over the fade");
		Phone.fire();
		Phone.waitFor("the quake", () -> GameScreen.registers[233] != 0);
		// Either sample changing counts as a shake.
		Phone.waitFor("the background to shake", () -> Phone.pixel(120, 5) != background || Phone.pixel(2, 6) != background);
	}

	@Test
	void aFlashTintsTheSceneTranslucently() throws Exception {
		Phone.start();
		Phone.newGame();
		int background = Phone.pixel(120, 5);
		Phone.playUntil("一道光閃過。");
		Thread.sleep(100);
		int tinted = Phone.pixel(120, 5);
		int flash = 0xFF6428; // colour 4 of drawFlash
		// Shifts 0, 8 and 16 take the blue, green and red bytes, and each must lie strictly
		// between scene and flash. With a scene byte of 0x10 and a flash byte of 0x28, only 0x11
		// to 0x27 passes, which neither colour alone gives.
		for (int shift = 0; shift <= 16; shift += 8) {
			int scene = background >> shift & 0xFF;
			int tint = flash >> shift & 0xFF;
			int shown = tinted >> shift & 0xFF;
			assertTrue(shown > Math.min(scene, tint) && shown < Math.max(scene, tint),
					Integer.toHexString(tinted) + " lies between the scene " + Integer.toHexString(background) + " and the flash colour");
		}
	}

	@Test
	void aLabelPlateOfKindTwoDrawsItsLines() throws Exception {
		Phone.start();
		Phone.newGame();
		GameScreen.labelsB = new String[] { "第一行\n第二行" };
		GameScreen.registers[216] = 0;
		GameScreen.registers[217] = 20;
		GameScreen.registers[218] = 0;
		GameScreen.registers[215] = 0; // as command 21 (2, 0, 0, 20, 0) sets it
		Thread.sleep(100);
		int[] screen = Phone.screen();
		// (5, 30) lies left of the x 60 to 199 band searched below, so it serves as the colour to
		// compare against.
		int background = screen[30 * 240 + 5];
		int drawn = 0;
		for (int y = GameScreen.drawOffsetY + GameScreen.lineHeight2 + 5; y < 44; y++) { // below the frame
			for (int x = 60; x < 200; x++) {
				if (screen[y * 240 + x] != background) {
					drawn++;
				}
			}
		}
		assertTrue(drawn > 20, "the lines stand below the plate's frame");
	}
}
