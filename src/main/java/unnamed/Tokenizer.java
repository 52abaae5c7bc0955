/*
 * Provides a delimiter tokenizer that returns only non-empty fields, plus static helpers for
 * rectangle overlap and wrapped text. The tokenizer keeps a read position that nextToken advances
 * and countTokens only reads. wrap is shared with TextPanel, and drawWrappedText paints its lines
 * inside a clip, restoring the Graphics state afterwards.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 字符串分割 (代替 CLDC 没有的 StringTokenizer), 以及矩形碰撞和文字折行显示
 */
public final class Tokenizer {

	private final String text;

	private final String delimiter;

	private int position;

	/**
	 * @param text 要分割的字符串
	 * @param delimiter 分隔字符, 其中每个字符都是分隔符
	 */
	public Tokenizer(String text, String delimiter) {
		// A null text acts as empty, and a null delimiter set means a single space.
		this.text = text == null ? "" : text;
		this.delimiter = delimiter == null ? " " : delimiter;
		this.position = 0;
	}

	private boolean isDelimiter(char c) {
		return this.delimiter.indexOf(c) >= 0;
	}

	/**
	 * 剩下的 (非空) 字段个数, 不取走字段
	 */
	public int countTokens() {
		int count = 0;
		int length = this.text.length();
		int i = this.position;
		while (i < length) {
			while (i < length && isDelimiter(this.text.charAt(i))) {
				i++;
			}
			if (i >= length) {
				break;
			}
			count++;
			while (i < length && !isDelimiter(this.text.charAt(i))) {
				i++;
			}
		}
		return count;
	}

	/**
	 * 取下一个非空字段, 已经没有字段时返回 ""
	 */
	public String nextToken() {
		int length = this.text.length();
		// Skips a whole run of delimiters, so "a,,b" split on "," gives "a" then "b", then "" once
		// used up.
		while (this.position < length && isDelimiter(this.text.charAt(this.position))) {
			this.position++;
		}
		if (this.position >= length) {
			return "";
		}
		int start = this.position;
		while (this.position < length && !isDelimiter(this.text.charAt(this.position))) {
			this.position++;
		}
		return this.text.substring(start, this.position);
	}

	/**
	 * 两个矩形 (x, y, 宽, 高) 是否相交
	 */
	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// The comparisons are strict, so rectangles that only touch edges, like (0,0,10,10) and
		// (10,0,5,5), do not intersect.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/**
	 * 在 (x, y) 起宽 width 高 height 的框内折行显示文字, 超出框的部分不画
	 *
	 * @param firstLine 从第几行开始显示 (滚动)
	 * @param lineSpacing 行与行之间另加的像素
	 * @param centered true 时每行水平居中, 否则左对齐
	 */
	public static void drawWrappedText(String text, Graphics g, int x, int y, int width, int height, int firstLine,
			int lineSpacing, boolean centered, int color, Font font) {
		if (text == null || g == null) {
			return;
		}
		if (font == null) {
			font = g.getFont();
		}
		Vector lines = wrap(text, font, width);
		int lineHeight = font.getHeight() + lineSpacing;
		// Holds the step at 1 or more even with a negative spacing, so the loop always advances
		// toward the bottom.
		if (lineHeight < 1) {
			lineHeight = 1;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int oldColor = g.getColor();
		Font oldFont = g.getFont();

		g.clipRect(x, y, width, height);
		g.setFont(font);
		g.setColor(color);
		if (firstLine < 0) {
			firstLine = 0;
		}
		int lineY = y;
		// Stops at the first line starting at or below the bottom; a line cut partway is trimmed
		// by the clip.
		for (int i = firstLine; i < lines.size() && lineY < y + height; i++) {
			String line = (String) lines.elementAt(i);
			if (centered) {
				g.drawString(line, x + width / 2, lineY, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawString(line, x, lineY, Graphics.TOP | Graphics.LEFT);
			}
			lineY += lineHeight;
		}

		g.setClip(clipX, clipY, clipW, clipH);
		g.setColor(oldColor);
		g.setFont(oldFont);
	}

	/**
	 * 按宽度逐字折行, '\n' 强制换行
	 */
	static Vector wrap(String text, Font font, int width) {
		Vector lines = new Vector();
		int length = text.length();
		int start = 0;
		int lineWidth = 0;
		int i = 0;
		while (i < length) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines.addElement(text.substring(start, i));
				i++;
				start = i;
				lineWidth = 0;
				continue;
			}
			int w = font.charWidth(c);
			// The i > start test puts at least one character on each line, even one wider than
			// width, so the loop always advances.
			if (lineWidth + w > width && i > start) {
				lines.addElement(text.substring(start, i));
				start = i;
				lineWidth = 0;
				continue;
			}
			lineWidth += w;
			i++;
		}
		// Trailing text becomes the last line; text ending in '\n' gets no empty line after it,
		// and empty text gives no lines.
		if (start < length) {
			lines.addElement(text.substring(start, length));
		}
		return lines;
	}
}
