/*
 * Keeps the state the game's MIDlet shares over its life: the stop flag, the soft-key labels
 * (written straight into Bar.labels) and the one canvas registered with setCanvas. updateDisplay
 * restores that canvas only when it is passed the same canvas and the display shows something
 * else. Any other canvas passed in changes nothing.
 */
package iScreen2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * MidletBase.java
 *
 * Base of the game's MIDlet: the stop flag, the soft-key labels and the canvas kept on display.
 * startApp, pauseApp and destroyApp hand over to the new* methods through MyBilling.
 */
abstract public class MidletBase extends MIDlet {

	/** Set once the player leaves the game; the main loop then ends. */
	protected boolean stopped = false;

	/** A soft key press that the handset reports outside the canvas; in full-screen mode the
	 *  soft keys reach the canvas as key codes -6 and -7, so nothing sets it here. */
	public static int pendingSoftKey = 0;

	private Canvas canvas = null;

	/**
	 * Side 0 is left and 1 right; a null label leaves that side blank.
	 */
	public static void setSoftKeyLabel(int side, String label) {
		iScreen.SoftKey.Bar.labels[side] = label;
	}

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Brings the registered canvas back on display if something else took its place.
	 */
	public void updateDisplay(Canvas canvas) {
		Display display = Display.getDisplay(this);
		if (canvas == this.canvas && display.getCurrent() != canvas) {
			display.setCurrent(canvas);
		}
	}

	public abstract void newConstructor();

	public abstract void newStartApp();

	public abstract void newPauseApp();

	public abstract void newDestroyApp(boolean unconditional);
}
