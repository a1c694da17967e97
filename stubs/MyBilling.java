/*
 * MyBilling.java
 *
 * STAND-IN for the wrapper of the handset's billing library, which cannot be had here. It charges
 * and checks nothing (nothing in the game asks it to); it only drives the MIDlet's life cycle as
 * the wrapper does: the first start builds the game, every start, pause and destroy is handed on.
 */
public class MyBilling {

	private static iScreen2.MidletBase midlet = null;
	private static boolean constructed = false;

	public static void init(iScreen2.MidletBase base) {
		midlet = base;
		constructed = false;
	}

	public static void newStartApp() {
		if (!constructed) {
			constructed = true;
			midlet.newConstructor();
		}
		midlet.newStartApp();
	}

	public static void newPauseApp() {
		midlet.newPauseApp();
	}

	public static void newDestroyApp(boolean unconditional) {
		midlet.newDestroyApp(unconditional);
	}
}
