/*
 * Provides a singleton lobby text box plus a one-line scrolling ticker, both drawn by the caller
 * each frame. setStyledText stores the text, and drawText wraps it through Tokenizer.wrap, caching
 * the lines by width. drawText also records the page size and the content and box heights that
 * scrollDown and autoScroll rely on, so those do nothing useful until it has run once. Each draw
 * saves and restores the Graphics clip, colour and font. The ticker moves one step per drawTicker
 * call and sets tickerEnabled back to true when its passes are done.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 大厅的文字显示 (折行, 手动翻页或自动滚动) 和底部滚动字幕 (喇叭)
 */
public final class TextPanel {

	private static TextPanel instance;

	/** 大厅用的小字体 */
	private static final Font SMALL_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** 普通文字的颜色 */
	private static final int TEXT_COLOR = 0x7D0000;

	/** 自动滚动在开头和结尾停留的帧数 */
	private static final int AUTO_PAUSE = 15;

	/** 字幕每帧移动的像素 */
	private static final int TICKER_STEP = 3;

	/** 滚动条的宽度 (手动翻页且一页放不下时) */
	private static final int BAR_WIDTH = 5;

	/** 没有字幕在滚动时为 true, 大厅可以放下一条喇叭 */
	public boolean tickerEnabled = true;

	private String text = "";

	private int textColor = TEXT_COLOR;

	private Font textFont = SMALL_FONT;

	/** 折行后的文字, 宽度变了或文字变了时重新折行 */
	private Vector lines;

	/**
	 * -1 matches no real width, so the next wrapTo always rewraps; setStyledText also clears the
	 * lines, which forces the same.
	 */
	private int wrapWidth = -1;

	/** 手动翻页: 第一行的行号 */
	private int scrollLine;

	/** 最后一次画时一页能放的行数 */
	private int visibleLines = 1;

	/** 自动滚动: 向上移动的像素 */
	private int autoOffset;

	private int autoPause = AUTO_PAUSE;

	private boolean autoAtEnd;

	/** 最后一次画时文字的总高度和框的高度 */
	private int contentHeight;

	private int boxHeight;

	private String tickerText;

	private int tickerPasses;

	private int tickerBg;

	private int tickerFg;

	private int tickerOffset;

	private TextPanel() {
	}

	public static synchronized TextPanel getInstance() {
		if (instance == null) {
			instance = new TextPanel();
		}
		return instance;
	}

	/**
	 * 设置要显示的文字 (普通颜色, 小字体), 回到第一行
	 */
	public synchronized void setText(String text) {
		this.setStyledText(text, TEXT_COLOR, SMALL_FONT);
	}

	/**
	 * 设置要显示的文字及其颜色和字体, 回到第一行
	 */
	public synchronized void setStyledText(String text, int color, Font font) {
		this.text = text == null ? "" : text;
		this.textColor = color;
		this.textFont = font == null ? SMALL_FONT : font;
		this.lines = null;
		this.wrapWidth = -1;
		this.scrollLine = 0;
		this.autoOffset = 0;
		this.autoPause = AUTO_PAUSE;
		this.autoAtEnd = false;
	}

	/**
	 * 在 (x, y) 起宽 w 高 h 的框内画当前文字
	 *
	 * @param manual 手动翻页 (scrollUp/scrollDown), 放不下时右边画滚动条
	 * @param auto 自动滚动 (每帧调用 autoScroll)
	 */
	public synchronized void drawText(Graphics g, int x, int y, int w, int h, boolean manual, boolean auto) {
		Font font = this.textFont;
		int fontHeight = font.getHeight();
		// Counts only whole lines, e.g. h 40 with a 13 px font gives 3; at least 1, so a box
		// shorter than a line still shows one.
		this.visibleLines = h / fontHeight;
		if (this.visibleLines < 1) {
			this.visibleLines = 1;
		}
		this.boxHeight = h;

		int textWidth = w;
		// Wraps at full width first; only a manual box whose text then overflows is rewrapped 6 px
		// narrower to make room for the bar, which can add lines.
		this.wrapTo(textWidth);
		boolean bar = false;
		if (manual && this.lines.size() > this.visibleLines) {
			bar = true;
			textWidth = w - BAR_WIDTH - 1;
			this.wrapTo(textWidth);
		}
		int count = this.lines.size();
		this.contentHeight = count * fontHeight;
		// Clamping scrollLine here keeps a shorter new text or a taller box from showing an empty
		// page.
		int maxLine = count - this.visibleLines;
		if (maxLine < 0) {
			maxLine = 0;
		}
		if (this.scrollLine > maxLine) {
			this.scrollLine = maxLine;
		}

		// clipRect only narrows the existing clip, so the old clip, colour and font are saved and
		// restored at the end.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int oldColor = g.getColor();
		Font oldFont = g.getFont();

		g.clipRect(x, y, w, h);
		g.setFont(font);
		g.setColor(this.textColor);
		if (manual) {
			for (int i = 0; i < this.visibleLines && this.scrollLine + i < count; i++) {
				g.drawString((String) this.lines.elementAt(this.scrollLine + i), x, y + i * fontHeight,
						Graphics.TOP | Graphics.LEFT);
			}
			if (bar) {
				int barX = x + w - BAR_WIDTH + 1;
				g.drawLine(barX + (BAR_WIDTH - 1) / 2, y, barX + (BAR_WIDTH - 1) / 2, y + h - 1);
				// The thumb is proportional to the visible share, e.g. h 40 showing 3 of 10 lines
				// gives 12 px, with a minimum of 6.
				int thumbHeight = h * this.visibleLines / count;
				if (thumbHeight < 6) {
					thumbHeight = 6;
				}
				int thumbY = y + (h - thumbHeight) * this.scrollLine / maxLine;
				g.fillRect(barX, thumbY, BAR_WIDTH - 1, thumbHeight);
			}
		} else {
			int top = y;
			// The offset applies only when the text is taller than the box; shorter text stays at
			// the top.
			if (auto && this.contentHeight > h) {
				top = y - this.autoOffset;
			}
			for (int i = 0; i < count; i++) {
				int lineY = top + i * fontHeight;
				// Skips lines wholly above the box and stops at the first line below it; partly
				// visible lines are cut by the clip.
				if (lineY + fontHeight <= y) {
					continue;
				}
				if (lineY >= y + h) {
					break;
				}
				g.drawString((String) this.lines.elementAt(i), x, lineY, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setClip(clipX, clipY, clipW, clipH);
		g.setColor(oldColor);
		g.setFont(oldFont);
	}

	/**
	 * 自动滚动一帧: 在开头停一会, 一像素一像素向上移到最后一行, 停一会再回到开头
	 */
	public synchronized void autoScroll() {
		// Before the first draw, or when the text fits, the offset is held at 0 and no pause is
		// counted.
		if (this.lines == null || this.contentHeight <= this.boxHeight) {
			this.autoOffset = 0;
			return;
		}
		if (this.autoPause > 0) {
			this.autoPause--;
			return;
		}
		// After the end pause, the view jumps straight back to the top and pauses there again.
		if (this.autoAtEnd) {
			this.autoAtEnd = false;
			this.autoOffset = 0;
			this.autoPause = AUTO_PAUSE;
			return;
		}
		this.autoOffset++;
		// Stops where the last line meets the bottom, e.g. content 65 and box 40 stop at 25 px,
		// then pause for 15 frames.
		if (this.autoOffset >= this.contentHeight - this.boxHeight) {
			this.autoOffset = this.contentHeight - this.boxHeight;
			this.autoAtEnd = true;
			this.autoPause = AUTO_PAUSE;
		}
	}

	/**
	 * 手动翻页: 上移一行
	 */
	public synchronized void scrollUp() {
		if (this.scrollLine > 0) {
			this.scrollLine--;
		}
	}

	/**
	 * 手动翻页: 下移一行
	 */
	public synchronized void scrollDown() {
		// Uses the page size from the last drawText, so the last line can reach the bottom but no
		// further.
		if (this.lines != null && this.scrollLine < this.lines.size() - this.visibleLines) {
			this.scrollLine++;
		}
	}

	/**
	 * 开始一条滚动字幕
	 *
	 * @param passes 从右到左走过几遍后停止
	 * @param bg 底色
	 * @param fg 文字颜色
	 */
	public synchronized void showTicker(String text, int passes, int bg, int fg) {
		if (text == null || text.length() == 0) {
			return;
		}
		this.tickerText = text;
		// A non-positive pass count is treated as 1; a new ticker replaces any running one and
		// restarts at the right edge.
		this.tickerPasses = passes > 0 ? passes : 1;
		this.tickerBg = bg;
		this.tickerFg = fg;
		this.tickerOffset = 0;
		this.tickerEnabled = false;
	}

	/**
	 * 在 (x, y) 起宽 width 的一行里画当前字幕并移动一步; 没有字幕时不画
	 */
	public synchronized void drawTicker(Graphics g, int x, int y, int width) {
		if (this.tickerText == null) {
			return;
		}
		Font font = SMALL_FONT;
		int fontHeight = font.getHeight();

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int oldColor = g.getColor();
		Font oldFont = g.getFont();

		g.clipRect(x, y, width, fontHeight);
		g.setColor(this.tickerBg);
		g.fillRect(x, y, width, fontHeight);
		g.setFont(font);
		g.setColor(this.tickerFg);
		// The text starts just past the right edge and moves left as the offset grows.
		g.drawString(this.tickerText, x + width - this.tickerOffset, y, Graphics.TOP | Graphics.LEFT);

		g.setClip(clipX, clipY, clipW, clipH);
		g.setColor(oldColor);
		g.setFont(oldFont);

		this.tickerOffset += TICKER_STEP;
		// A pass ends once the text's right end has left the box, e.g. width 176 and text 60 px
		// end after 79 steps (offset 237).
		if (this.tickerOffset > width + font.stringWidth(this.tickerText)) {
			this.tickerOffset = 0;
			this.tickerPasses--;
			if (this.tickerPasses <= 0) {
				this.tickerText = null;
				this.tickerEnabled = true;
			}
		}
	}

	/**
	 * 按宽度逐字折行 ('\n' 强制换行), 宽度和文字没变时不重做
	 */
	private void wrapTo(int width) {
		// Only the width is compared, because setStyledText clears lines whenever the text or font
		// changes.
		if (this.lines != null && this.wrapWidth == width) {
			return;
		}
		this.lines = Tokenizer.wrap(this.text, this.textFont, width);
		this.wrapWidth = width;
	}
}
