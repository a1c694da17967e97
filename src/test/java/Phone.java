/*
 * Drives the game as a player would while reading its state straight from GameScreen's static
 * fields. key calls the canvas's keyPressed and keyReleased directly. waitFor polls a condition
 * every 10 ms for up to 15 s and fails with a dump of the script state. The message helpers read
 * registers 201 to 204 to tell a typed-out message from a '.' pause. screen reads the emulator's
 * display image until two reads agree.
 */
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.jupiter.api.Assertions.fail;

/*
 * Runs the Advp MIDlet in MicroEmulator's headless runner inside the test JVM, on the 240x264
 * screen of the README's start command, and presses its keys as a player does.
 */
final class Phone {

	/**
	 * Key codes the canvas gets for the left and right soft keys in full-screen mode.
	 */
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	/** Starts the MIDlet anew (stopping one that runs) and waits for the title menu. */
	static void start(String... rms) throws Exception {
		launch(rms);
		waitForTitleMenu();
		Thread.sleep(300); // a few frames, so that it is drawn
	}

	static void waitForTitleMenu() throws InterruptedException {
		waitFor("the title menu", () -> GameScreen.sceneState == 1 && GameScreen.screenId == 3);
	}

	/** Starts the MIDlet anew, stopping one that runs; rms "file" keeps the record stores in files. */
	static void launch(String... rms) throws Exception {
		stop();
		// Reset so that a wait on screenId cannot be met by the value the last run left.
		GameScreen.screenId = -1;
		List<String> args = new ArrayList<>(List.of("--resizableDevice", "240", "264"));
		if (rms.length > 0) {
			args.addAll(List.of("--rms", rms[0]));
		}
		// With the system class loader, the MIDlet's GameScreen is the same class the tests read,
		// so its static fields are shared.
		args.addAll(List.of("--appclassloader", "system", "Advp"));
		org.microemu.app.Headless.main(args.toArray(new String[0]));
	}

	static void stop() throws Exception {
		if (gameThread() != null) {
			// Asks the game to stop, then waits until no thread is left in startGame.
			Advp.gameCanvas.midlet.setStopped();
			waitFor("the game thread to end", () -> gameThread() == null);
		}
	}

	/** The thread that runs GameScreen's main loop, or null. */
	static Thread gameThread() {
		// Searches every live thread's stack, so no reference to the thread the emulator started
		// is needed.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement frame : thread.getStackTrace()) {
				if (frame.getClassName().equals("GameScreen") && frame.getMethodName().equals("startGame")) {
					return thread;
				}
			}
		}
		return null;
	}

	static void key(int keyCode) throws InterruptedException {
		Advp.gameCanvas.keyPressed(keyCode);
		// Each half waits 120 ms, so the game thread sees the key down before it goes up and
		// before the next key.
		Thread.sleep(120);
		Advp.gameCanvas.keyReleased(keyCode);
		Thread.sleep(120);
	}

	/** Presses the key that the device maps to a game action, as an arrow key or Enter does. */
	static void press(int gameAction) throws InterruptedException {
		key(Advp.gameCanvas.getKeyCode(gameAction));
	}

	static void fire() throws InterruptedException {
		press(Canvas.FIRE);
	}

	interface Condition {
		boolean holds() throws InterruptedException;
	}

	static void waitFor(String what, Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + "; scene " + GameScreen.sceneState + ", ops "
						+ Arrays.toString(GameScreen.activeOps) + ", script at " + GameScreen.scriptPos + ", message "
						+ GameScreen.currentMessage + " typed " + GameScreen.registers[201] + "/" + GameScreen.registers[202]
						+ " wait " + GameScreen.registers[204]);
			}
			Thread.sleep(10);
		}
	}

	static boolean textOp() {
		for (int op : GameScreen.activeOps) {
			if (op == 20) {
				return true;
			}
		}
		return false;
	}

	/** True while a message has been typed out and waits for fire (its typing delay run out). */
	static boolean messageWaits() {
		// Going by the labels in waitFor's dump, 201 is the typed count and 202 its target. 12 of
		// 12, with 204 set and 203 at 0, waits for fire, while 5 of 12 is a pause.
		return textOp() && GameScreen.registers[204] != 0 && GameScreen.registers[201] >= GameScreen.registers[202]
				&& GameScreen.registers[203] == 0;
	}

	/** True while a message stands at a '.' pause. */
	static boolean paused() {
		return textOp() && GameScreen.registers[204] != 0 && GameScreen.registers[201] < GameScreen.registers[202]
				&& GameScreen.registers[203] == 0;
	}

	/** Waits as waitFor does, firing on through the '.' pauses of a message. */
	static void waitThroughPauses(String what, Condition condition) throws InterruptedException {
		waitFor(what, () -> {
			// Fires at each pause, since a message stopped at a '.' never reaches the condition
			// otherwise.
			if (paused()) {
				fire();
			}
			return condition.holds();
		});
	}

	/** Waits for the next message to be typed out and returns its text. */
	static String nextMessage() throws InterruptedException {
		waitThroughPauses("a message", Phone::messageWaits);
		return GameScreen.currentMessage;
	}

	/** From the title menu, starts a new game and waits for its first message. */
	static String newGame() throws InterruptedException {
		// Presses UP until the cursor reads 0; from item 2 this takes two presses.
		while (GameScreen.menuValues[0] != 0) {
			press(Canvas.UP);
		}
		fire();
		return nextMessage();
	}

	/** From a waiting message, has the game run this script once fire takes the message: a number
	 *  is a 16-bit value, a text its length and UTF-8 bytes, as script.bin holds them. */
	static void runScript(Object... script) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Every value is written low byte first, and ByteArrayOutputStream keeps only the low 8
		// bits of each write. So 20 gives 0x14 0x00, -1 gives 0xFF 0xFF, and a text first writes
		// its byte count the same way.
		for (Object value : script) {
			byte[] text = value instanceof String ? ((String) value).getBytes("UTF-8") : new byte[0];
			int number = value instanceof String ? text.length : (Integer) value;
			bytes.write(number);
			bytes.write(number >> 8);
			bytes.write(text);
		}
		// The bytes are swapped in while the game holds on a message, so the fire that takes it
		// resumes at position 0 of the new script.
		waitThroughPauses("a message", Phone::messageWaits);
		GameScreen.scriptBytes = bytes.toByteArray();
		GameScreen.scriptPos = 0;
		fire();
	}

	static boolean choiceShown() {
		for (int op : GameScreen.activeOps) {
			if (op == 2) {
				return GameScreen.registers[6] != 0;
			}
		}
		return false;
	}

	/** Waits for the choice, shows its highlight, moves it down by answer and takes it. */
	static void choose(int answer) throws InterruptedException {
		waitFor("the choice", Phone::choiceShown);
		fire();
		for (int i = 0; i < answer; i++) {
			press(Canvas.DOWN);
		}
		fire();
	}

	/** Fires through the messages, taking the first answer of a choice, until one contains text. */
	static void playUntil(String text) throws InterruptedException {
		while (true) {
			waitThroughPauses("a message or a choice", () -> messageWaits() || choiceShown());
			if (choiceShown()) {
				choose(0);
			} else if (nextMessage().contains(text)) {
				return;
			} else {
				fire();
				// Without this wait, the next pass would find the same message still waiting.
				waitFor("the message to be taken", () -> !messageWaits());
			}
		}
	}

	/** What the phone's screen shows now (the emulator's display, the same twice running), as
	 *  0xRRGGBB pixels of 240x264. */
	static int[] screen() throws InterruptedException {
		int[] shown = displayed();
		int[] again = displayed();
		// The display may be repainted between reads; two equal reads in a row are taken as a
		// settled frame.
		while (!Arrays.equals(shown, again)) {
			Thread.sleep(5);
			shown = again;
			again = displayed();
		}
		return shown;
	}

	static int[] displayed() {
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		int[] rgb = ((java.awt.image.BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage())
				.getRGB(0, 0, 240, 264, null, 0, 240);
		for (int i = 0; i < rgb.length; i++) {
			// Drops the alpha byte so that pixels compare with 0xRRGGBB values, such as 0 for
			// black.
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	static int pixel(int x, int y) throws InterruptedException {
		return screen()[y * 240 + x];
	}

	/** A record of the game's record store RS_NAME. */
	static byte[] record(int id) throws Exception {
		// With false the store is not created, so a missing store throws
		// RecordStoreNotFoundException instead.
		RecordStore store = RecordStore.openRecordStore("RS_NAME", false);
		byte[] data = store.getRecord(id);
		store.closeRecordStore();
		return data;
	}
}
