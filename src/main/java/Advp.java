/*
 * Runs the application as a MIDlet. The platform lifecycle calls startApp, pauseApp and destroyApp
 * are passed on to MyBilling, which the constructor sets up with this instance. newConstructor
 * builds the GameScreen canvas, makes it the displayed screen, registers it with the base class
 * and runs it on its own thread. The static gameCanvas field keeps that canvas reachable.
 * paintSoftKeys draws the two soft key labels from iScreen.SoftKey.Bar at the bottom of the
 * screen, sized by GameScreen's fields.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class Advp extends iScreen2.MidletBase {

	static GameScreen	gameCanvas	= null;

	/**
	 * Constructor.
	 */
	public Advp() {
		MyBilling.init(this);

	}

	/**
	 * Start up Midlet
	 */
	public void newStartApp() {
	}

	/**
	 * pause Midlet
	 */
	public void newPauseApp() {
	}

	/**
	 * destroy Midlet
	 */
	public void newDestroyApp(boolean unconditional) {
	}

	/**
	 * exit Midlet
	 */
	public void exitApp() {
		try {
			newDestroyApp(true);
			// Any exception from teardown or notifyDestroyed is swallowed, so exitApp never
			// throws.
			notifyDestroyed();
		} catch (Exception ex) {
		}
	}

	/**
	 * Stop the MIDLET
	 */
	public void setStopped() {
		stopped = true;
	}

	/**
	 * Return the Stopped state.
	 * 
	 * @return boolean
	 */
	public boolean isStopped() {
		return stopped;
	}

	/*
	 * Draws soft key frame. g - Graphics destination.
	 */
	public void paintSoftKeys(Graphics g) {
		g.setFont(FontMetrics.font);
		// Nothing is drawn when both labels are null. Index 0 is drawn at the left edge and index
		// 1 at the right.
		if ((iScreen.SoftKey.Bar.labels[1] != null || iScreen.SoftKey.Bar.labels[0] != null)) {
			g.setColor(0, 0, 0);
			// A bar over 4 px high is drawn black across the full width, with text labels.
			// Otherwise only 8x4 corner patches with small marks are drawn.
			if (GameScreen.softKeyBarHeight > 4) {
				g.fillRect(0, GameScreen.screenHeight - GameScreen.softKeyBarHeight, GameScreen.screenWidth, GameScreen.softKeyBarHeight);
			} else {
				g.fillRect(0, GameScreen.screenHeight - 4, 8, 4);
				g.fillRect(GameScreen.screenWidth - 8, GameScreen.screenHeight - 4, 8, 4);
			}
			g.setColor(255, 255, 255);
			if (iScreen.SoftKey.Bar.labels[0] != null) {
				if (GameScreen.softKeyBarHeight > 4) {
					// The label's top sits lineHeight - 1 pixels above the screen bottom, 4 pixels
					// in from the left edge.
					g.drawString(iScreen.SoftKey.Bar.labels[0], 4, GameScreen.screenHeight - FontMetrics.lineHeight + 1,
							Graphics.LEFT | Graphics.TOP );
				}
				else {
					// In the thin bar, a label of two or more characters becomes four stacked
					// lines that narrow upward into a small triangle in the 8x4 corner patch.
					// Shorter labels get no mark.
					if (iScreen.SoftKey.Bar.labels[0].length() >= 2) {
						for (int i = 0; i < 4; i++) {
							g.drawLine(i, GameScreen.screenHeight - 1 - i, 7 - i, GameScreen.screenHeight - 1 - i);
						}
					}
				}
			}
			if (iScreen.SoftKey.Bar.labels[1] != null) {
				if (GameScreen.softKeyBarHeight > 4) {
					g.drawString(iScreen.SoftKey.Bar.labels[1], GameScreen.screenWidth - 4, GameScreen.screenHeight - FontMetrics.lineHeight + 1,
							Graphics.RIGHT | Graphics.TOP );
				} else {
					if (iScreen.SoftKey.Bar.labels[1].length() >= 2) {
						for (int i = 0; i < 4; i++) {
							g.drawLine(GameScreen.screenWidth - 8 + i, GameScreen.screenHeight - 1 - i, GameScreen.screenWidth - 1 - i, GameScreen.screenHeight
									- 1 - i);
						}
					}
				}
			}
		}
	}

	public void newConstructor() {
		// The canvas is created, shown and registered before its thread starts, so the thread
		// begins only once the canvas is current on the display.
		gameCanvas = new GameScreen(this);
		Display.getDisplay(this).setCurrent(gameCanvas);
		setCanvas(gameCanvas);
		new Thread(gameCanvas).start();
	}

	public void startApp() {
		MyBilling.newStartApp();
	}

	public void pauseApp() {
		MyBilling.newPauseApp();
	}

	public void destroyApp(boolean unconditional) {
		MyBilling.newDestroyApp(unconditional);
	}

}
