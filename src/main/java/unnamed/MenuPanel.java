/*
 * Keeps the open menu's item ids and highlighted index. open takes the ids, moveUp and moveDown
 * wrap the highlight, getSelection reports the highlighted id, and close clears the list. paint
 * draws a box sized to the widest label, anchored near the bottom left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Pop-up menu of BluffDiceCanvas (screen 11), drawn over the last frame above the button bar.
 * Entries are item ids: 0 help, 1 and 2 leave, 3 player info, 4 sound.
 */
public final class MenuPanel {
	/**
	 * Labels are looked up by item id, not by position in the list; ids 1 and 2 share one label.
	 */
	private static final String[] LABELS = {"\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f", "\u9000\u51fa\u6e38\u620f", "\u73a9\u5bb6\u4fe1\u606f", "\u97f3\u6548"};

	private BluffDiceCanvas canvas;
	private byte[] items;
	private int index;

	public MenuPanel(BluffDiceCanvas canvas) {
		this.canvas = canvas;
	}

	/** Shows the given item ids, first one highlighted. */
	public void open(byte[] ids) {
		index = 0;
		items = ids;
	}

	public void close() {
		items = null;
		index = 0;
	}

	/** The id of the highlighted entry, or -1 when the menu is closed. */
	public int getSelection() {
		byte[] list = items;
		if (list == null || index < 0 || index >= list.length) return -1;
		return list[index];
	}

	public void moveUp() {
		byte[] list = items;
		if (list == null || list.length == 0) return;
		// Moving up from the first entry wraps to the last, and moving down from the last wraps to
		// the first.
		if (--index < 0) index = list.length - 1;
	}

	public void moveDown() {
		byte[] list = items;
		if (list == null || list.length == 0) return;
		if (++index >= list.length) index = 0;
	}

	public void paint(Graphics g) {
		byte[] list = items;
		if (list == null || list.length == 0) return;
		int rowH = BluffDiceCanvas.fontHeight + 4;
		int w = 0;
		for (int i = 0; i < list.length; i++) {
			int sw = BluffDiceCanvas.font.stringWidth(label(list[i]));
			if (sw > w) w = sw;
		}
		// For example, with a 12-px font and 3 items, each row is 16 px and h is 54. The box then
		// spans y 135..188, ending just above y 189.
		w += 16;
		int h = list.length * rowH + 6;
		int x = 2;
		int y = 189 - h;
		g.setClip(0, 0, 176, 204);
		g.setColor(125, 0, 0);
		// Three nested fills give a 1-px dark border, a 2-px orange band and a light interior.
		g.fillRect(x, y, w, h);
		g.setColor(235, 97, 0);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(255, 239, 250);
		g.fillRect(x + 3, y + 3, w - 6, h - 6);
		for (int i = 0; i < list.length; i++) {
			int rowY = y + 3 + i * rowH;
			if (i == index) {
				g.setColor(235, 97, 0);
				g.fillRect(x + 4, rowY + 1, w - 8, rowH - 2);
				canvas.drawOutlinedText(label(list[i]), x + (w >> 1), rowY + 2, g, Graphics.TOP | Graphics.HCENTER, 0x7d0000, 0xffffff);
			} else {
				g.setColor(125, 0, 0);
				g.drawString(label(list[i]), x + (w >> 1), rowY + 2, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	private static String label(int id) {
		// Unknown ids paint as an empty label.
		if (id >= 0 && id < LABELS.length) return LABELS[id];
		return "";
	}
}
