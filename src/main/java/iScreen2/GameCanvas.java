package iScreen2;

/*
 * GameCanvas.java
 *
 * Base of the game's canvas: a full-screen canvas.
 */
abstract public class GameCanvas extends iScreen.SoftKey.FullScreenCanvas {
}
