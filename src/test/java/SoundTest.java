import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/* Job 7: music. */
class SoundTest {

	@Test
	void theMusicStopsOnItsStopCommand() throws Exception {
		Phone.start();
		Phone.newGame();
		assertTrue(GraphicsUtil.isPlaying((byte) 0));
		Phone.playUntil("故事到這裡結束了。");
		assertFalse(GraphicsUtil.isPlaying((byte) 0));
	}
}
