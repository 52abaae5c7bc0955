/*
 * Draws bid widgets for BluffDiceCanvas from values passed on each call and keeps no state besides
 * the canvas. It uses the canvas's outlined-text helper, font metrics and bar height, and draws
 * every die through InputPanel.drawDie.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Bids on screens 1 and 2 of BluffDiceCanvas: the bid on the table (the one to beat) and, on my
 * turn, my own bid being chosen (face with LEFT/RIGHT, count with UP/DOWN).
 */
public final class BidPanel {
	private BluffDiceCanvas canvas;

	public BidPanel(BluffDiceCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * The bid on the table as "count个face" and a die of its face, starting at x = pos near the top
	 * of the table. The round's dummy bid (count below 2) is not drawn.
	 */
	public void drawCurrentBid(Graphics g, int pos, int count, int face) {
		if (count < 2) return;
		int y = BluffDiceCanvas.barHeight + 6;
		String s = bidText(count, face);
		canvas.drawOutlinedText(s, pos, y, g, Graphics.TOP | Graphics.LEFT, 0, 0xffffff);
		// The minus binds before the shift, so this is (fontHeight - 10) >> 1. With a 16-px font
		// the 10-px die sits 3 px below the text top, centred on the line.
		int dieY = y + (BluffDiceCanvas.fontHeight - 10 >> 1);
		// The die starts 3 px after the measured width of the bid text.
		InputPanel.drawDie(g, pos + BluffDiceCanvas.font.stringWidth(s) + 3, dieY, face);
	}

	/**
	 * My bid: the six faces in a row with a frame on the chosen face (none while face is 7, "not
	 * chosen yet"; faceIndex is the cursor when face is out of 1..6), and the count below between
	 * up/down marks, as "count个face".
	 */
	public void drawProposedBid(Graphics g, int faceIndex, int count, int face) {
		int x = 46;
		int y = 66;
		// chosen is -1 for any face outside 1..6; that case draws a thin white frame at faceIndex
		// instead.
		int chosen = face >= 1 && face <= 6 ? face - 1 : -1;
		for (int i = 0; i < 6; i++) {
			if (i == chosen) {
				g.setColor(0xfff000);
				// Each face slot is 15 px wide from x 46, so face 4 (i 3) is drawn at x 91. Its
				// two yellow rectangles run from 89 and from 88 around the 10-px die.
				g.drawRect(x + i * 15 - 2, y - 2, 13, 13);
				g.drawRect(x + i * 15 - 3, y - 3, 15, 15);
			} else if (chosen < 0 && i == faceIndex) {
				g.setColor(0xffffff);
				g.drawRect(x + i * 15 - 2, y - 2, 13, 13);
			}
			InputPanel.drawDie(g, x + i * 15, y, i + 1);
		}
		int cy = y + 16;
		canvas.drawOutlinedText(bidText(count, face), 88, cy, g, Graphics.TOP | Graphics.HCENTER, 0, 0xffffff);
		// mid is the vertical centre of the count line, where the two arrows beside it are drawn.
		int mid = cy + (BluffDiceCanvas.fontHeight >> 1);
		g.setColor(0xffffff);
		// UP lowers the count, DOWN raises it.
		g.fillTriangle(60, mid + 3, 64, mid - 3, 68, mid + 3);
		g.fillTriangle(108, mid - 3, 112, mid + 3, 116, mid - 3);
	}

	/** "3个4": count, then the face when it is 1..6. */
	private static String bidText(int count, int face) {
		StringBuffer sb = new StringBuffer().append(count).append("\u4e2a");
		if (face >= 1 && face <= 6) sb.append(face);
		return sb.toString();
	}
}
