import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/* Jobs 1, 2 and 16: the start, the title menu and the soft-key bar. */
class StartTest {

	@Test
	void exitOnTheTitleMenuEndsTheGameThread() throws Exception {
		Phone.start();
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("the game thread to end", () -> Phone.gameThread() == null);
	}
}
