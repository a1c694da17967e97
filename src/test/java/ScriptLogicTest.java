/*
 * Reads the variables the sample sets on its first-answer path up to the darkening message, and
 * checks that global variable 33 reaches record 3 without a save.
 */
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/* Script logic and the variables it keeps. */
class ScriptLogicTest {

	@Test
	void setIfRandomAndJumpTakeTheExpectedBranchAndAGlobalIsStoredAtOnce() throws Exception {
		Phone.start();
		Phone.newGame();
		Phone.playUntil("四周突然暗了下來……");
		assertEquals(1, GameScreen.variables[50], "SET in the first answer's branch");
		assertTrue(GameScreen.variables[51] >= 1 && GameScreen.variables[51] <= 6, "RANDOM 1..6");
		assertEquals(6, GameScreen.variables[52]);
		assertEquals(10, GameScreen.variables[53], "IF v51 <= v52, then IF v50 == 1, then JUMP");
		assertEquals(1, GameScreen.variables[33]);
		assertEquals(1, Phone.record(3)[3], "v33 in record 3");
	}

	@Test
	void aFlagKeepsEveryByteThroughSaveAndLoad() throws Exception {
		Phone.start();
		// Every byte of 0x12F45678 is distinct and nonzero, and 0xF4 has its top bit set, so a
		// lost byte or sign extension shows.
		GameScreen.variables[5] = 0x12F45678;
		Advp.gameCanvas.saveGame(2, 0);
		GameScreen.variables[5] = 0;
		Advp.gameCanvas.loadGame(2, 0);
		assertEquals(0x12F45678, GameScreen.variables[5]);
	}
}
