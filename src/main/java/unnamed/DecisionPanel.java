/*
 * Holds the believe/open choice and paints it for BluffDiceCanvas. moveLeft and moveRight only
 * switch between 1 and 2 and leave 0 untouched, so the decision is offered only by writing 1 or 2
 * to the public choice field directly.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen 2 of BluffDiceCanvas: believe (相信) or don't believe and open (不相信,开) another player's
 * bid. choice 0 means nothing to decide (waiting or already answered), 1 believe, 2 open.
 */
public final class DecisionPanel {
	private static final String BELIEVE = "\u76f8\u4fe1";
	private static final String OPEN = "\u4e0d\u76f8\u4fe1,\u5f00";

	public int choice;
	private BluffDiceCanvas canvas;

	public DecisionPanel(BluffDiceCanvas canvas) {
		this.canvas = canvas;
		choice = 0;
	}

	public void moveLeft() {
		if (choice > 0) choice = 1;
	}

	public void moveRight() {
		if (choice > 0) choice = 2;
	}

	/** The two options side by side, the chosen one highlighted; "请稍候..." while choice is 0. */
	public void paint(Graphics g) {
		int c = choice;
		int y = 82;
		g.setClip(0, 0, 176, 204);
		if (c <= 0) {
			canvas.drawOutlinedText("\u8bf7\u7a0d\u5019...", 88, y, g, Graphics.TOP | Graphics.HCENTER, 0, 0xffffff);
			return;
		}
		int h = BluffDiceCanvas.fontHeight + 6;
		int believeW = BluffDiceCanvas.font.stringWidth(BELIEVE) + 10;
		int openW = BluffDiceCanvas.font.stringWidth(OPEN) + 10;
		// Both buttons plus the 6-px gap are centred on x 88. For example, widths 40 and 70 give a
		// total of 116 and a half of 58, so believe starts at 30 and open at 76.
		int believeX = 88 - (believeW + openW + 6 >> 1);
		int openX = believeX + believeW + 6;
		drawOption(g, BELIEVE, believeX, y, believeW, h, c == 1);
		drawOption(g, OPEN, openX, y, openW, h, c == 2);
	}

	private void drawOption(Graphics g, String s, int x, int y, int w, int h, boolean on) {
		// The chosen option gets an orange fill, a yellow border and outlined text; the other gets
		// a dark red fill, a darker border and plain grey text.
		g.setColor(on ? 0xeb6100 : 0x7d0000);
		g.fillRoundRect(x, y, w, h, 6, 6);
		g.setColor(on ? 0xfff000 : 0xa12200);
		// The border uses w - 1 and h - 1 so it stays inside the filled area.
		g.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
		if (on) canvas.drawOutlinedText(s, x + (w >> 1), y + 3, g, Graphics.TOP | Graphics.HCENTER, 0x7d0000, 0xffffff);
		else {
			g.setColor(0xc0c0c0);
			g.drawString(s, x + (w >> 1), y + 3, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
