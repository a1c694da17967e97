/*
 * Static helpers for text, rectangles, images and sound that wrap Graphics calls and the inherited
 * iScreen.Platform services. init hands the resource names to Platform and then initializes it.
 * playSound filters requests through three flags. It also remembers the last looping sound of type
 * 0 in lastSoundIndex, so a later call with index -1 restarts it. stopSound of type 0 clears that
 * memory.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import iScreen.Platform;

/*
 * Static helpers for drawing, images and sound.
 */
public class GraphicsUtil extends Platform {
	public static boolean			soundEnabled		= true;
	public static boolean			musicEnabled		= true;
	private static byte			lastSoundIndex		= -1;
	public static boolean			voiceEnabled		= true;

	public static void init(String[] strings) {
		Platform.setResourceNames(strings);
		Platform.initialize();
	}

	public static void playSound(byte type, byte index, int loop) {
		// index -1 replays the last looping sound
		if (index == -1) {
			if (lastSoundIndex == -1) {
				return;
			}
			index = lastSoundIndex;
		} else if (type == 0) {
			if (loop == -1) {
				lastSoundIndex = index;
			} else {
				lastSoundIndex = -1;
			}
		} 
		if (!soundEnabled)
			return;
		// Type 0 plays only when voiceEnabled is true, and any other type only when it is false,
		// so the flag selects one kind of sound at a time.
		if ((type == 0) && !voiceEnabled)
			return;
		if ((type != 0) && voiceEnabled)
			return;
		Platform.startSound(type, index, loop);
	}

	public static void release() {
		Platform.releaseResources();
	}

	/**
	 * Stops the player of the type; stopped music is not replayed when the screen comes back.
	 */
	public static void stopSound(int type) {
		if (type == 0) {
			lastSoundIndex = -1;
		}
		Platform.stopPlayer(type);
	}

	static public Image loadImage(String resourceName) {
		Image image = null;
		try {
			// The name gets a leading slash and a .png suffix. Any failure returns null, so
			// callers must check the result.
			image = Image.createImage("/" + resourceName + ".png");
		} catch (Throwable ex) {
		}
		return image;
	}


	public static void setChannel(int channel) {
		setSoundChannel(channel);
	}

	public static void drawText(Graphics gr, String text, int x, int y,   int anchor) {
		gr.drawString(text, x, y, anchor);
	}

	public static void drawTextOutline(Graphics gr, String text, int x, int y,   int anchor) {
		// Three copies offset one pixel up, left and diagonally form an edge on that side only.
		// The text at x, y itself is not drawn here.
		gr.drawString(text, x - 1, y - 1, anchor);
		gr.drawString(text, x, y - 1, anchor);
		gr.drawString(text, x - 1, y, anchor);
	}

	public static void drawTextShadow(Graphics gr, String text, int x, int y,  int anchor) {
		// The copies go one pixel down, right and diagonally. The text at x, y itself is not
		// drawn.
		gr.drawString(text, x + 1, y + 1, anchor);
		gr.drawString(text, x, y + 1, anchor);
		gr.drawString(text, x + 1, y, anchor);
	}

	public static void drawRectFrame(Graphics gr,  int x, int y, int w, int h) {
		gr.drawRect(x, y, w, h);
	}

	public static void fillRectSized(Graphics gr,  int x, int y, int w, int h) {
		gr.fillRect(x, y, w, h);
	}

	public static void drawImageAt(Graphics gr,Image image,  int x, int y, int anchor) {
		gr.drawImage(image, x, y, anchor);
	}

	public static final void drawImageRegion(Graphics gr, Image image, int x, int y, int w, int h, int trans, int px, int py, int anchor) {
		try {
			// If region drawing throws, the whole image is drawn at px, py instead, without the
			// source rectangle or transform.
			Platform.drawRegion(gr, image, x, y, w, h, trans, px, py, anchor);
		} catch (Throwable e) {
			gr.drawImage(image, px, py, anchor);
		}
	}

	public static void setClipRect(Graphics gr, int x, int y, int w, int h) {
		gr.setClip(x, y, w, h);
	}

	public static void fillAndFrameRect(Graphics gr, int x, int y, int w, int h, int bCol, int fCol) {
		gr.setColor(bCol);
		gr.fillRect(x, y, w, h);
		gr.setColor(fCol);
		// drawRect covers w+1 by h+1 pixels, so the frame reaches one pixel past the fill on the
		// right and bottom.
		gr.drawRect(x, y, w, h);

	}
}
