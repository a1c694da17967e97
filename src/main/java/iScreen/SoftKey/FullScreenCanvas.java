/*
 * Abstract canvas that enters full-screen mode when constructed and records the screen size in
 * static fields shared by every instance.
 */
package iScreen.SoftKey;

import javax.microedition.lcdui.Canvas;

abstract public class FullScreenCanvas extends Canvas
{
	  public static int screenWidth;
	  public static int screenHeight;

	  public static byte[] leftSoftKeyCodes = null;
	  public static byte[] rightSoftKeyCodes = null;

	  public FullScreenCanvas ()
	  {
	    // Full-screen mode comes first so that the width and height read next cover the whole
	    // display.
	    setFullScreenMode (true);
	    screenWidth = getWidth ();
	    // keep the largest height reported by any canvas instance
	    screenHeight = (getHeight () > screenHeight) ? getHeight () : screenHeight;
	  }
}
