import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/* Job 5: script logic and the variables it keeps. */
class ScriptLogicTest {

	@Test
	void aFlagKeepsEveryByteThroughSaveAndLoad() throws Exception {
		Phone.start();
		GameScreen.variables[5] = 0x12F45678;
		Advp.gameCanvas.saveGame(2, 0);
		GameScreen.variables[5] = 0;
		Advp.gameCanvas.loadGame(2, 0);
		assertEquals(0x12F45678, GameScreen.variables[5]);
	}
}
