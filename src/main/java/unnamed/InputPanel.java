/*
 * Animates the opening roll: each paintDice call draws one frame and advances a private counter,
 * so the caller repaints until it returns true. The counter is never reset, so one instance plays
 * the roll once. drawDie is the shared die painter for the other panels.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen 0 of BluffDiceCanvas: the roll of my five dice, drawn over the table and seats. The dice
 * shake for a moment, then settle on the dealt faces.
 */
public final class InputPanel {
	/** Frames of shaking, then frames the dealt dice stay before the screen moves on. */
	private static final int SHAKE_FRAMES = 16;
	private static final int HOLD_FRAMES = 8;

	private BluffDiceCanvas canvas;
	private int frame;
	private Random random;

	public InputPanel(BluffDiceCanvas canvas) {
		this.canvas = canvas;
		frame = 0;
		random = new Random();
	}

	/**
	 * Draws one frame of the roll. Returns false while the animation runs and true once it has
	 * finished (and on every later call).
	 */
	public boolean paintDice(Graphics g, byte[] dice) {
		int x = 53;
		int y = 84;
		if (frame < SHAKE_FRAMES) {
			// While shaking, each die moves by -2..2 px in x and -3..3 px in y and shows a random
			// face.
			for (int i = 0; i < 5; i++) drawDie(g, x + i * 15 + random.nextInt(5) - 2, y + random.nextInt(7) - 3, 1 + random.nextInt(6));
		} else {
			for (int i = 0; i < 5; i++) drawDie(g, x + i * 15, y, dice != null && i < dice.length ? dice[i] : 0);
		}
		g.setClip(0, 0, 176, 204);
		// Calls with frame 0..15 shake, calls with 16..24 show the dealt dice and return false,
		// and from frame 25 every call returns true without advancing.
		if (frame > SHAKE_FRAMES + HOLD_FRAMES) return true;
		frame++;
		return false;
	}

	/** Face 1..6 is frame face - 1 of the 10-px dice strip, anything else the blank frame at x 60. */
	static void drawDie(Graphics g, int x, int y, int face) {
		Image img = BluffDiceCanvas.diceImage;
		if (img == null) return;
		// Frame n is shown by shifting the strip left by 10n under a 10×10 clip, so face 3 draws
		// the image at x - 20. Any other value picks frame 6, which sits at pixel 60.
		int frame = face >= 1 && face <= 6 ? face - 1 : 6;
		g.setClip(x, y, 10, 10);
		g.drawImage(img, x - frame * 10, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 176, 204);
	}
}
