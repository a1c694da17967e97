/*
 * Debug.java
 *
 * The game's log line.
 */
public class Debug {

	/**
	 * Each message becomes one line on standard output, with nothing added.
	 */
	public static void print(String message) {
		System.out.println(message);
	}
}
