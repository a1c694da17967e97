/*
 * Keeps at most one MIDP player per sound type in players, with the index it plays at the same
 * position in playerSounds. startSound closes the type's old player first. It then builds,
 * prefetches and registers the new one and applies the shared volume before starting it.
 * releaseResources closes every slot. Any exception while loading or playing is swallowed, so a
 * failed sound leaves its type silent and isPlaying false.
 */
package iScreen;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/*
 * Platform.java
 *
 * Handset services behind GraphicsUtil: drawing a region of an image and playing sounds through
 * the MIDP media API. Sound n is the MIDI resource "/<name>.mid" of the n-th resource name; each
 * sound type (0 music, 1 effect) has one player at a time.
 */
public class Platform {

	/**
	 * Empty until setResourceNames runs; startSound before then throws inside its try, so nothing
	 * plays.
	 */
	private static String[] resourceNames = new String[0];
	private static Player[] players = new Player[2];
	private static byte[] playerSounds = new byte[2];

	/** Volume 0..100 that every player gets. */
	public static int volume = 100;

	public static void setResourceNames(String[] names) {
		resourceNames = names;
	}

	/**
	 * Starts with no sound left over from an earlier run.
	 */
	public static void initialize() {
		releaseResources();
	}

	/**
	 * Plays sound index on the player of its type, replacing what that player played; loop -1
	 * repeats it endlessly.
	 */
	public static void startSound(byte type, byte index, int loop) {
		stopPlayer(type);
		try {
			InputStream stream = Platform.class.getResourceAsStream("/" + resourceNames[index] + ".mid");
			Player player = Manager.createPlayer(stream, "audio/midi");
			player.realize();
			player.prefetch();
			player.setLoopCount(loop);
			// Registered before setVolume so that the loop there reaches this player as well.
			players[type] = player;
			playerSounds[type] = index;
			setVolume(volume);
			player.start();
		} catch (Exception ex) {
		}
	}

	public static void releaseResources() {
		for (int type = 0; type < players.length; type++) {
			stopPlayer(type);
		}
	}

	/**
	 * MIDP players have no sound channels to choose from, so there is nothing to select.
	 */
	public static void setSoundChannel(int channel) {
	}

	public static void setVolume(int level) {
		volume = level;
		for (int type = 0; type < players.length; type++) {
			if (players[type] != null) {
				try {
					((VolumeControl) players[type].getControl("VolumeControl")).setLevel(level);
				} catch (Exception ex) {
				}
			}
		}
	}

	public static boolean isPlaying(byte index) {
		for (int type = 0; type < players.length; type++) {
			// A player that was stopped or has finished its loops is no longer STARTED, so it does
			// not count.
			if (players[type] != null && playerSounds[type] == index && players[type].getState() == Player.STARTED) {
				return true;
			}
		}
		return false;
	}

	public static void drawRegion(Graphics g, Image image, int x, int y, int w, int h, int transform, int dx, int dy,
			int anchor) {
		g.drawRegion(image, x, y, w, h, transform, dx, dy, anchor);
	}

	public static void stopPlayer(int type) {
		Player player = players[type];
		// The slot is emptied before stop and close, so it stays empty even if they throw.
		players[type] = null;
		if (player != null) {
			try {
				player.stop();
				player.close();
			} catch (Exception ex) {
			}
		}
	}
}
