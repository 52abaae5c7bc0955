package unnamed;

import hall2.YellzoneGame;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 游戏大厅界面
 */
public final class GameHallCanvas extends BaseCanvas implements GameController, Runnable, CommandListener
{

	/**
	 * Index 0 is the lobby's own row in the server list, which the version check in
	 * drawTransferScreen and changeScreen(5) looks for. Indices 1 and 2 are the two channels
	 * offered by points exchange, reached as selectedCol + 1. The whole list, joined as
	 * "CQ,SM,CN", is the payload of event 75, and game-list rows whose code is in it are drawn
	 * highlighted and sorted first.
	 */
	private static final String[] channelTypes = new String[] { "CQ", "SM", "CN" }; // 支持的频道类型

	/**
	 * Set on every paint. When this font is taller than 16 pixels, the ticker moves up to 204
	 * minus the font height; otherwise it sits at y 188.
	 */
	private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Text of upgrade screen 230. It is replaced by part 1 of field 5 of the server row whose
	 * version differs, split on '&'.
	 */
	private static String updateNotice = "本游戏包有最新版本推出，为了让你能继续正常玩本游戏请升级游戏包，按确定免费下载安装新游戏包，按取消继续游戏。";

	/**
	 * Loop condition of run; set true in the second constructor.
	 */
	private boolean running;

	/**
	 * Milliseconds slept per pass of run, so it also paces tick-based animation and the waiting
	 * timeout. It is 100 at start and 50 while the main menu or register form is entered.
	 */
	private int frameDelay;

	private Display display;

	/**
	 * Used for platformRequest, destroyApp and exitHall, and as the key for Display.getDisplay.
	 */
	private YellzoneGame midlet;

	/**
	 * Frame numbers into the images[0] strip for the six play-menu rows. drawPlayMenu draws them
	 * in row order.
	 */
	private static final byte[] playMenuTextIds = new byte[] { 24, 25, 1, 27, 28, 29 };

	/**
	 * Frame numbers into images[0] for the four hall-menu rows. The array length is the rowCount
	 * of screen 40.
	 */
	private static final byte[] hallMenuTextIds = new byte[] { 21, 22, 34, 26 };

	/**
	 * Popup-menu item frames in images[0], with one group per screen that can open popup 36.
	 * Screens 35, 40/75, 55, 105, 108 and 109 map to groups 0 to 5, in changeScreen(36) for
	 * rowCount and in drawPanelForState for drawing. An item's position in its group is the
	 * selectedRow value that the popup branch of handleKeyAction switches on.
	 */
	private static final int[][] menuGroups = new int[][] { { 5, 33, 7 }, { 33, 7 }, { 38, 36, 19 },
			{ 18, 31, 19 }, { 9, 37, 32, 19 }, { 53, 19 } };

	/**
	 * The -100 set by initialize matches no image set, so the first loadImages call always loads.
	 */
	private short screenState; // 当前已加载图片所属的界面

	/**
	 * Raised once per pass of run. It drives cloud scrolling, blinking arrows, cursor flips and
	 * loading dots, and the decrement of timeoutCounter on every tenth value.
	 */
	private int tick = 0;

	/**
	 * Intro counter shared by the transfer screen and the main menu. The value 31 means a fresh
	 * start. The main menu turns 31 into 16 and plays its slide-in until the counter reaches 0,
	 * and it ignores keys while the counter is 1 or more.
	 */
	private int introFrames;

	/**
	 * Has two unrelated uses. On the main menu it is a one-frame flip code (1, 2, -1 or -2) set by
	 * UP or DOWN and reset to 0 once drawn. On the room list it is the index the visible window is
	 * built around: rows scrollOffset - 3 to scrollOffset + 1 are shown.
	 */
	private int scrollOffset = 0;

	/**
	 * The state that was active when waiting screen 125 was entered. The error popup uses it to go
	 * back when an error arrives during a wait.
	 */
	private int returnScreen;

	/**
	 * The state that was active when popup 36 opened. It picks the menu group, the action of each
	 * item and the screen to return to.
	 */
	private int previousScreen;

	/**
	 * Slots shared by every image set in loadImages. Slot 0 is the hallfonts strip in all lobby
	 * sets, while slots such as 4 to 9 hold different strips per set. A draw routine is therefore
	 * correct only after its own set has been loaded.
	 */
	private Image images[];

	/**
	 * Number of rows the cursor wraps over in keyPressed; each screen sets it in changeScreen.
	 */
	private byte rowCount;

	/**
	 * Cursor row. keyPressed moves and wraps it before the screen's key handler runs.
	 */
	private byte selectedRow;

	/**
	 * Cursor column, wrapped over itemCount. On the tabbed screens 75, 40 and 35 it is the tab
	 * index (0, 1 or 2), and a change makes the paint routine switch to the matching screen.
	 */
	private byte selectedCol;

	/**
	 * Cursor position before the latest key. The avatar picker restores it when a move lands past
	 * the last head.
	 */
	private byte savedRow;

	private byte savedCol;

	/**
	 * Cursor saved when popup 36 opens and restored when the popup is closed with -22.
	 */
	private byte prevRow;

	private byte prevCol;

	/**
	 * Game action of the last key. It is cleared on release and by some screen entries, so a stale
	 * value does not carry into the next screen.
	 */
	private int gameAction;

	private int keyCode;

	/**
	 * Countdown for waiting screen 125. It is set to 90 on entry and lowered by one every ten
	 * ticks, and drawLoadingDots exits the app once it is 0 or less. That is about 90 seconds at a
	 * 100 ms frame delay and about 45 at 50 ms.
	 */
	private int timeoutCounter = 0;

	/**
	 * Has two meanings by screen. On player grid 109 it is true when this player may start the
	 * game: two buttons show and FIRE posts event 38. On personal info 46 it is true right after
	 * the profile was fetched from the hall menu and is cleared once an edit form opens, so
	 * leaving 46 without edits skips save prompt 121.
	 */
	private boolean multiPage;

	/**
	 * Column count for LEFT and RIGHT wrapping. On the player grid and the search results it is
	 * the number of players shown.
	 */
	private int itemCount;

	/**
	 * Code of the last network error. "EXITERR" makes the error popup disconnect and go to the
	 * main menu. "RUNERR" skips the popup and returns to the player grid.
	 */
	private String resultCode;

	/**
	 * Text shown by error popup 205.
	 */
	private String errorMessage;

	/**
	 * The form, choice group, commands and fields are rebuilt whenever a form screen is entered.
	 * commandAction reads them by the slot layout of the current state's form.
	 */
	private Form form;

	private ChoiceGroup choiceGroup;

	private Command commands[];

	private TextField fields[];

	/**
	 * False after a login with new credentials. changeScreen(35) then requests the profile (event
	 * 65) before showing the game list, and sets this true.
	 */
	private boolean profileLoaded;

	/**
	 * One row per table and one byte per seat. A value n > 0 is the 1-based index of a player in
	 * searchResults, and 0 is an empty seat. Seats fill from index 0, so seats[0] > 0 means the
	 * table is occupied.
	 */
	private byte[][] seatMap; // the seat map of current room

	/**
	 * Row of servers chosen on the game list, or -1 before a choice is made. Download screen 98
	 * reads field 3 (URL or "NULL") and field 5 (intro) of this row.
	 */
	private int selectedServer; // 选中的游戏列表项

	/**
	 * Set when the differing version string ends in "1". Cancelling the upgrade then exits instead
	 * of continuing.
	 */
	private boolean needsUpdate;
	/**
	 * True until the version check has run on a connected session or the upgrade prompt has been
	 * cancelled.
	 */
	private boolean autoUpdatePending;

	/**
	 * Points-exchange column (0 or 1), kept across the waiting screen. changeScreen(118) restores
	 * selectedCol from it, and the SMS amount check reads scores[scoreIndex + 2].
	 */
	private byte scoreIndex; // the score index

	/**
	 * Digits typed on amount screens 119 and 130, built by multiplying by 10 and adding. It is
	 * limited to nine digits, so at most 999999999, which fits in an int.
	 */
	private int amount; // the pay amount

	/**
	 * Receives the last status text that paint takes from MessageSource.
	 */
	private String statusText;

	/**
	 * Offsets from the top-left of a table cell (81 x 52 pixels in drawSeatPicker). This one
	 * places the two table-number digits on a large table.
	 */
	private static final byte[] bigTableNoOffset = new byte[] { 7, 40 };

	/**
	 * Table-number digit position on small tables; the digits are 7 pixels apart.
	 */
	private static final byte[] tableNoOffset = new byte[] { 33, 2 };

	/**
	 * Start of the seated/capacity counter on large tables; each glyph is 6 pixels apart.
	 */
	private static final byte[] seatCountOffset = new byte[] { 49, 43 };

	/**
	 * Table image position, shared by the two-, three- and four-seat layouts.
	 */
	private static final byte[] tableOffset = new byte[] { 27, 14 };

	/**
	 * Large-table image position, used when a room has more than four seats.
	 */
	private static final byte[] bigTablePos = new byte[] { 3, 8 };

	/**
	 * Chair positions for two seats. A seated player's head is drawn 4 pixels left of the chair.
	 */
	private static final byte[][] slotsTwo = new byte[][] { { 8, 13 }, { 58, 13 } };

	private static final byte[][] slotsThree = new byte[][] { { 8, 13 }, { 58, 1 }, { 58, 28 } };

	private static final byte[][] slotsFour = new byte[][] { { 8, 1 }, { 58, 1 }, { 8, 28 }, { 58, 28 } };

	/**
	 * Gender marker positions for large tables. There are ten entries, so the large layout covers
	 * up to ten seats.
	 */
	private static final byte[][] slotsTen = new byte[][] { { 32, 18 }, { 42, 18 }, { 37, 2 }, { 37, 35 },
			{ 22, 31 }, { 52, 31 }, { 22, 7 }, { 52, 7 }, { 13, 21 }, { 61, 21 } };

	/**
	 * 构造函数, 初始化大厅
	 */
	public GameHallCanvas()
	{
		// Builds only the image cache and the splash state. Unlike the other constructor, it
		// starts no thread and opens no connection.
		this.initialize();
	}

	/**
	 * 构造函数2, 初始化大厅并启动主循环
	 */
	public GameHallCanvas(YellzoneGame midlet, Display display)
	{
		// Compared with field 2 of the lobby row in the server list; any mismatch leads to upgrade
		// screen 230.
		session.version = "11071";
		this.setFullScreenMode(true);
		this.midlet = midlet;
		// No game chosen yet.
		this.selectedServer = -1;
		this.display = display;
		this.initialize();
		this.savedScreen = this.state;
		// Once the connection is ready, the transfer screen enters the main menu.
		this.targetScreen = 8;
		this.statusText = null;
		this.postEvent(2, ""); // 获取版本信息
		// 31 is the fresh-start value that drawTransferScreen counts down from and drawMainMenu
		// turns into a 16-frame slide-in.
		this.introFrames = 31;
		this.connect();
		this.running = true;
		this.autoUpdatePending = true;
		this.needsUpdate = false;
		this.frameDelay = 100;

		// Starts run, which paints and polls the network until running is false.
		new Thread(this).start();
	}

	/**
	 * 初始化资源的方法，完成对图片，界面的初始化；
	 */
	private void initialize()
	{
		this.images = new Image[15];

		this.multiPage = false;
		// Forces the following loadImages(0) to load the splash set.
		this.screenState = -100;
		this.loadImages((short) 0);
		this.state = 0;
	}

	public final void onExitRequest()
	{
		// Goes through exitGame, which logs out before the app ends.
		exitGame();
	}

	public final void paint(Graphics g)
	{
		// backImage comes from the base class. It is drawn at y 204 before the clip below is set.
		if (backImage != null)
		{
			g.drawImage(backImage, 0, 204, Graphics.TOP | Graphics.LEFT);
		}
		// All screen drawing is limited to the 176 x 204 area, and drawSpriteFrame resets to the
		// same clip after each frame.
		g.setClip(0, 0, 176, 204);
		g.setFont(GameHallCanvas.smallFont);
		// Form screens such as 10, 30 and 41 have no branch and draw nothing here; while they are
		// active a Form is current instead of this canvas.
		switch (state)
		{
		case 0:
			this.drawSplashScreen(g);
			break;
		case 5:
			this.drawTransferScreen(g);
			break;
		case 8:
			this.drawMainMenu(g);
			break;
		case 15:
			this.drawSettings(g);
			break;
		case 20:
			this.drawCommunityHelp(g);
			break;
		case 25:
			this.drawServiceInfo(g);
			break;
		case 35:
			this.drawGameList(g);
			break;
		case 36:
			this.drawPanelForState(g);
			break;
		case 40:
			this.drawHallMenu(g);
			break;
		case 42:
			this.drawAvatarPicker(g);
			break;
		case 46:
			this.drawPersonalInfo(g);
			break;
		case 55:
			this.drawPlayerSearchResult(g);
			break;
		case 60:
			this.drawFriendInfo(g);
			break;
		case 65:
			this.drawMailbox(g);
			break;
		case 70:
			this.drawMessageContent(g);
			break;
		case 75:
			this.drawPlayMenu(g);
			break;
		case 77:
			this.drawHelpInfo(g);
			break;
		case 80:
			this.drawBasicOps(g);
			break;
		case 85:
			this.drawChatFriends(g);
			break;
		case 95:
			this.drawRewardPlan(g);
			break;
		case 97:
			this.drawGameHelp(g);
			break;
		case 98:
			this.drawGameDownload(g);
			break;
		case 100:
			this.drawGameModeMenu(g);
			break;
		case 105:
			this.drawRoomListScreen(g);
			break;
		case 108:
			this.drawSeatSelection(g);
			break;
		case 109:
			this.drawPlayerGrid(g);
			break;
		case 118:
			this.drawPointsExchange(g);
			break;
		case 119:
			this.drawSmsPayDialog(g);
			break;
		case 120:
			this.drawAnnouncement(g);
			break;
		case 121:
			this.drawSaveConfirm(g);
			break;
		case 125:
			this.drawLoadingDots(g);
			break;
		case 130:
			this.drawOnlinePayDialog(g);
			break;
		case 200:
			drawBlackScreen(g);
			break;
		case 205:
			drawFriendTip(g);
			break;
		case 220:
			this.drawAccountBackup(g);
			break;
		case 230:
			this.drawUpgrade(g);
			break;
		default:
			break;
		}
		g.setColor(0xffffff);
		// Drawn last, so the version label sits on top of every screen.
		g.drawString("V 1.0.7", 175, 1, Graphics.TOP | Graphics.RIGHT);
		// 显示信息
		String alertInfo;
		// At most one status text is taken per paint.
		if ((alertInfo = MessageSource.getInstance().takeStatus()) != null)
			statusText = alertInfo;
	}

	/**
	 * 画数据传输界面，连接完成后检查大厅版本并进入目标界面
	 */
	private void drawTransferScreen(Graphics g)
	{
		// Once the link is up, this screen draws nothing. It either shows the upgrade prompt or
		// enters targetScreen. changeScreen(5) holds the same check for when the link is already
		// up on entry.
		if (connected)
		{
			if (autoUpdatePending)
			{
				for (int i = 0; i < servers.length; i++)
				{
					// Only the row whose code is channelTypes[0] counts, and any difference in the
					// version string counts as an update. For session "11071", a row version of
					// "11080" selects the row, and "11081" also sets needsUpdate because it ends
					// in "1".
					if (servers[i][0].equals(channelTypes[0]) && !this.session.version.equals(servers[i][2]))
					{
						System.out.println("进入自动更新程序");
						if (servers[i][2].endsWith("1"))
						{
							needsUpdate = true;
						}
						// The row index is kept for the -21 handler of screen 230. The notice text
						// is part 1 of field 5 split on '&'; changeScreen(98) uses part 0 as the
						// game intro.
						updateIndex = i;
						// 把提示信息设置为更新说明
						updateNotice = TextCodec.split(servers[i][5], '&', 2)[1];
						this.changeScreen(230);
						return;
					}
				}
				// The check runs once; later entries skip straight to targetScreen.
				autoUpdatePending = false;
			}
			// 返回目标界面
			this.changeScreen(targetScreen);
			return;
		}
		// Loads the transfer image set on the first frame; later frames return at the cache check.
		this.loadImages((short) 5);
		// Keeps counting below zero, and the label changes once the counter passes -50.
		introFrames--;

		g.setColor(8, 215, 255);
		g.fillRect(0, 0, 176, 204);
		// As tick goes from 0 to 251, x runs from -76 to 175, so a 76-pixel cloud enters from
		// fully off the left edge and leaves past the right. The near cloud moves at twice that
		// speed.
		int farCloudX = tick % 252 - 76;
		int nearCloudX = tick * 2 % 252 - 76;
		drawSpriteFrame(g, images[8], nearCloudX, 110, 76, 38, 1, 0);
		drawSpriteFrame(g, images[8], farCloudX, 10, 76, 38, 2, 0);

		g.drawImage(images[7], 88, 74, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(images[3], 0, 204, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(images[5], 88, 3, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(images[13], 88, 102, Graphics.BOTTOM | Graphics.HCENTER);
		// 连接动画
		drawSpriteFrame(g, images[9], (176 - images[13].getWidth()) / 2 + 10, 79 - (images[13].getHeight() - images[9]
				.getHeight()) / 2, 23, 23, tick % 12 + 1, 0);

		g.setColor(252, 151, 23);
		// Example: entered from changeScreen(5), introFrames starts at 0. The sending label
		// therefore shows for about the first 50 frames, and the receiving label after that.
		if (introFrames > -50)
		{
			g.drawString("数据发送中", 88, 102 - (images[13].getHeight() - GameHallCanvas.smallFont
					.getHeight()) / 2, Graphics.BOTTOM | Graphics.HCENTER);
			return;
		}
		g.drawString("数据接收中", 88, 102 - (images[13].getHeight() - GameHallCanvas.smallFont
				.getHeight()) / 2, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * 画主菜单界面
	 */
	private void drawMainMenu(Graphics g)
	{
		// The menu set puts the side-icon strip used for the cursor into slot 9.
		this.loadImages((short) 8);
		int[] slideX = { 129, 30, 42, 38, 41 };
		int[] labelFrames = { 1, 2, 6 };
		g.setColor(8, 215, 255);
		g.fillRect(0, 0, 176, 204);

		// A fresh start (31) becomes a 16-frame intro.
		if (introFrames == 31)
		{
			introFrames = 16;
		}

		int farCloudX = tick % 252 - 76;
		int nearCloudX = tick * 2 % 252 - 76;
		drawSpriteFrame(g, images[8], nearCloudX, 51, 76, 38, 1, 0);
		drawSpriteFrame(g, images[8], farCloudX, 10, 76, 38, 2, 0);

		g.drawImage(images[7], 88, 74, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(images[3], 0, 204, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(images[5], 88, 3, Graphics.TOP | Graphics.HCENTER);

		// 菜单条滑入动画
		if (introFrames > 0)
		{
			// introCount counts from 0 to 15, and each bar takes five frames to slide in. height
			// is the number of bars already placed, and width is the slide step of the current
			// bar. Example: introFrames 10 gives introCount 6, height 1 and width 0, so bar 0 is
			// fixed and bar 1 starts sliding.
			int introCount = 16 - introFrames;
			if (introCount > 0)
			{
				int height = (introCount - 1) / 5;
				int width = (introCount - 1) % 5;

				for (int i = 0; i < height; i++)
				{// 绘制条
					drawSpriteFrame(g, images[4], 39, 100 + i * 19, 97, 19, 1, 0);
					// 绘制文字
					drawSpriteFrame(g, images[6], 60, 100 + i * 19 + 3, 55, 13, labelFrames[i], 0);
				}
				// Even rows come in from the right through the x values in slideX and settle at
				// 39. Odd rows use the mirrored x, 176 - slideX - 97, so they come from the left,
				// starting at -50.
				if (height % 2 == 0)
				{
					drawSpriteFrame(g, images[4], slideX[width], 100 + height * 19, 97, 19, 1, 0);
					drawSpriteFrame(g, images[6], slideX[width] + 21, 100 + height * 19 + 3, 55, 13,
							labelFrames[height], 0);
				}
				else
				{
					drawSpriteFrame(g, images[4], 176 - slideX[width] - 97, 100 + height * 19, 97, 19, 1,
							0);
					drawSpriteFrame(g, images[6], 176 - slideX[width] - 97 + 21, 100 + height * 19 + 3,
							55, 13, labelFrames[height], 0);
				}
			}
			// Keys stay ignored until this reaches 0 (see handleKeyAction case 8).
			introFrames--;
			return;
		}

		for (int i = 0; i < labelFrames.length; i++)
		{
			// 绘制选中条
			if (selectedRow == i)
			{
				// A nonzero scrollOffset is set by handleKeyAction just before this paint. It
				// draws one transition frame half a row toward the previous position, or at the
				// menu middle after a wrap, and is then cleared so the next frame returns to the
				// default spin.
				switch (scrollOffset)
				{
				case -2:// 第一个翻到第3个图标
					drawSpriteFrame(g, images[9], 15, 100 + rowCount * 19 / 2, 23, 22, 4, 0);
					drawSpriteFrame(g, images[9], 137, 100 + rowCount * 19 / 2, 23, 22, 4, 0);
					scrollOffset = 0;
					break;
				case -1:// 第二个翻到第一个图标
					drawSpriteFrame(g, images[9], 15, 100 + i * 19 - 9, 23, 22, 4, 0);
					drawSpriteFrame(g, images[9], 137, 100 + i * 19 - 9, 23, 22, 4, 0);
					scrollOffset = 0;
					break;
				case 1:// 第一个翻到第二个图标
					drawSpriteFrame(g, images[9], 15, 100 + i * 19 + 9, 23, 22, 1, 0);
					drawSpriteFrame(g, images[9], 137, 100 + i * 19 + 9, 23, 22, 1, 0);
					scrollOffset = 0;
					break;
				case 2:// 第3个翻到第一个图标
					drawSpriteFrame(g, images[9], 15, 100 + rowCount * 19 / 2, 23, 22, 1, 0);
					drawSpriteFrame(g, images[9], 137, 100 + rowCount * 19 / 2, 23, 22, 1, 0);
					scrollOffset = 0;
					break;
				default:
					// Default case: both side icons cycle through frames 1 to 4.
					drawSpriteFrame(g, images[9], 15, 100 + i * 19, 23, 22, tick % 4 + 1, 0);
					drawSpriteFrame(g, images[9], 137, 100 + i * 19, 23, 22, tick % 4 + 1, 0);
					break;
				}

				// The selected bar uses frame 2 and label frame + 6, which are the lit versions.
				drawSpriteFrame(g, images[4], 39, 100 + i * 19, 97, 19, 2, 0);
				// 绘制文字
				drawSpriteFrame(g, images[6], 60, 100 + i * 19 + 3, 55, 13, labelFrames[i] + 6, 0);
			}
			else
			{
				drawSpriteFrame(g, images[4], 39, 100 + i * 19, 97, 19, 1, 0);
				// 绘制文字
				drawSpriteFrame(g, images[6], 60, 100 + i * 19 + 3, 55, 13, labelFrames[i], 0);
			}
		}
		// Restores 100 ms frames after the 50 ms that changeScreen(8) set for the intro.
		frameDelay = 100;
	}

	/**
	 * 画游戏下载界面
	 */
	private void drawGameDownload(Graphics g)
	{
		// Field 3 of the chosen server row is a download URL or the text "NULL". The download soft
		// key (frame 9) shows only when a URL exists, matching the -22 handler of screen 98.
		if (!servers[selectedServer][3].equals("NULL"))
			this.drawTitledPanel(g, "游戏下载", 9, 1, false);
		else
			this.drawTitledPanel(g, "游戏下载", -1, 1, false);
		TextPanel.getInstance().drawText(g, 10, 21, 156, 157, true, false);
	}

	/**
	 * 画游戏帮助信息
	 */
	private void drawGameHelp(Graphics g)
	{
		this.drawTitledPanel(g, "游戏帮助说明", 10, 1, false);
		TextPanel.getInstance().drawText(g, 10, 21, 156, 157, true, false);
	}

	/**
	 * 画游戏帮助界面
	 */
	private void drawHelpInfo(Graphics g)
	{
		this.drawTitledPanel(g, "游戏帮助信息", 1, -1, false);
		TextPanel.getInstance().drawText(g, 10, 21, 156, 157, true, false);
	}

	/**
	 * 画游戏升级界面
	 */
	private void drawUpgrade(Graphics g)
	{
		this.drawTitledPanel(g, "游戏升级", 4, 3, false);
		TextPanel.getInstance().drawText(g, 10, 21, 156, 157, true, false);
	}

	/**
	 * 画账户备份界面
	 */
	private void drawAccountBackup(Graphics g)
	{
		this.drawTitledPanel(g, "帐户备份", 4, 5, false);
		TextPanel.getInstance().drawText(g, 10, 21, 156, 157, true, false);
	}

	/**
	 * 画在线支付金额输入框
	 */
	private void drawOnlinePayDialog(Graphics g)
	{
		this.drawDialogBox(g, 0, 120, 40);
	}

	/**
	 * 画短信支付金额输入框
	 */
	private void drawSmsPayDialog(Graphics g)
	{
		this.drawDialogBox(g, 0, 120, 39);
	}

	/**
	 * 画兑换点数界面
	 */
	private void drawPointsExchange(Graphics g)
	{
		// No image set exists for 118, so this call only records 118 as loaded and keeps whatever
		// images are in the slots. The next request for a real set will therefore reload it.
		this.loadImages((short) 118);

		// Display names for channelTypes[1] and channelTypes[2], indexed by selectedCol.
		String[] words = new String[] { "十面埋伏", "吹牛" };
		// priceInfo comes from the network. Field 1 is shown as a ratio and field 2 as a
		// percentage; until it arrives, a loading message is drawn.
		String[] math = priceInfo;

		// Clamps a column left over from another screen.
		if (selectedCol > itemCount - 1)
		{
			selectedCol = (byte) (itemCount - 1);
		}

		this.drawTitledPanel(g, "积分兑换", 1, -1, true);

		// 画兑换类型
		g.setColor(125, 0, 0);
		drawSpriteFrame(g, images[1], 22, 42, 7, 7, 1, 0);
		drawSpriteFrame(g, images[1], 147, 42, 7, 7, 2, 0);
		g.drawString(words[selectedCol], 88, 46 - GameHallCanvas.smallFont.getHeight() / 2,
				Graphics.TOP | Graphics.HCENTER);

		// 画比例
		if (math != null)
		{
			// lv1 and lv2 have the same length, so either one gives the centred x. For a ratio of
			// "10", row 0 shows "10:1": four 7-pixel glyphs at x = (176 - 28) / 2 = 74.
			String lv1 = new StringBuffer("1:").append(math[1]).toString();
			String lv2 = new StringBuffer(String.valueOf(math[1])).append(":1").toString();
			String baifen = new StringBuffer(String.valueOf(math[2])).append("%").toString();
			if (selectedRow == 0)// 兑换点数
			{
				drawSpriteFrame(g, images[11], 41, 60, 94, 11, 1, 0);
				this.drawNumberText(g, lv2, (176 - 7 * lv1.length()) / 2, 76);
			}
			else
			{// 兑换游戏积分
				drawSpriteFrame(g, images[11], 41, 60, 94, 11, 3, 0);
				this.drawNumberText(g, lv1, (176 - 7 * lv2.length()) / 2, 76);
			}

			drawSpriteFrame(g, images[11], 33, 91, 94, 11, 2, 0);
			this.drawNumberText(g, baifen, 129, 91);
		}
		else
		{
			g.setColor(0, 0, 0);
			g.drawString("数据载入中，请稍候...", 88, 70, Graphics.TOP | Graphics.HCENTER);
		}

		// 画选择表框
		if (selectedRow == 0)
		{
			// The selected row's box is drawn in black and grey, the other in orange.
			g.setColor(0x000000);
			g.fillRect(50, 107, 76, 15);
			g.setColor(0x707070);
			g.fillRect(50, 109, 74, 5);
			g.setColor(0xEC6204);
			g.fillRect(50, 120, 76, 15);
			g.setColor(0xF39700);
			g.fillRect(50, 122, 74, 5);
		}
		else
		{
			g.setColor(0xEC6204);
			g.fillRect(50, 107, 76, 15);
			g.setColor(0xF39700);
			g.fillRect(50, 109, 74, 5);
			g.setColor(0x000000);
			g.fillRect(50, 120, 76, 15);
			g.setColor(0x707070);
			g.fillRect(50, 122, 74, 5);
		}

		// 画兑换类型
		drawSpriteFrame(g, images[9], 52, 109, 72, 11, 1, 0);
		drawSpriteFrame(g, images[9], 52, 122, 72, 11, 2, 0);
		// 画选择小箭头
		g.drawImage(images[8], 38, 109 + selectedRow * 13, Graphics.TOP | Graphics.LEFT);

		// 显示信息
		g.setColor(125, 0, 0);
		// Channel points are scores[selectedCol + 2] and the game score is scores[0], the same
		// layout that lookupScore and changeScreen(118) use.
		g.drawString(
				new StringBuffer(String.valueOf(words[selectedCol])).append("点数:")
						.append(scores[selectedCol + 2]).toString(), 88, 143, Graphics.TOP
						| Graphics.HCENTER);
		g.drawString(new StringBuffer("游戏积分:").append(scores[0]).toString(), 88, 128
				+ GameHallCanvas.smallFont.getHeight() + 17, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * 画金额输入窗口
	 */
	private void drawDialogBox(Graphics g, int x, int y, int headId)
	{
		g.setColor(125, 0, 0);
		g.fillRoundRect(x, y, 177, 84, 4, 4);
		g.setColor(0xEC6204);
		g.fillRoundRect(x + 2, y + 2, 173, 80, 4, 4);
		g.setColor(0xFCEEFC);
		g.fillRoundRect(x + 7, y + 7, 163, 70, 4, 4);
		// 画标题
		drawSpriteFrame(g, images[0], x + 65, y + 10, 47, 12, headId, 0);
		// 画软键文字
		drawSpriteFrame(g, images[0], x + 10, y + 74 - 12, 47, 12, 45, 0);
		drawSpriteFrame(g, images[0], x + 167 - 23, y + 74 - 12, 47, 12, 55, 0);
		// The amount image is centred in the 177 x 84 box.
		g.drawImage(images[7], x + (177 - images[7].getWidth()) / 2, y + (84 - images[7].getHeight())
				/ 2, Graphics.TOP | Graphics.LEFT);
		// 画数字，从个位开始
		int len = new String(new StringBuffer(String.valueOf(this.amount)).toString()).length();
		int num = this.amount;
		for (int i = 0; i < len; i++)
		{
			drawSpriteFrame(g, images[10], x + 177 - 56 - (i + 1) * 6, y
					+ (84 - images[10].getHeight()) / 2, 6, 5, num % 10 + 1, 0);

			num = num / 10;
		}
	}

	/**
	 * 画玩家等待开始界面
	 */
	private void drawPlayerGrid(Graphics g)
	{
		this.loadImages((short) 109);

		// If the list shrank so the column is past the player count, the cursor resets to the
		// first slot.
		if (roomPlayers != null && selectedCol >= itemCount)
		{
			selectedCol = 0;
			selectedRow = 0;
		}

		// Ten players per page, on a 5 x 2 grid of 28-pixel cells at a 30-pixel pitch.
		int page = selectedCol / 10;
		// tableId is a zero-based string, so table "0" is shown as 1.
		this.drawTitledPanel(g,
				new StringBuffer(String.valueOf(session.roomName)).append(
						Integer.parseInt(session.tableId) + 1).append("号桌").toString(), 1, 2, false);

		g.drawImage(images[5], 14, 19, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[8], 14 + images[8].getWidth(), 19, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[6], 84, 30, Graphics.TOP | Graphics.LEFT);

		// 翻页
		if (selectedCol > 9)
			drawSpriteFrame(g, images[1], 7 + tick % 2, 47, 7, 7, 1, 0);
		// Right arrow only when a later page of players exists.
		if (page < (itemCount - 1) / 10)
			drawSpriteFrame(g, images[1], 162 + tick % 2, 47, 7, 7, 2, 0);

		int start = page * 10;
		// Example: 13 players on page 1 give start 10 and end 13, so slots 3 to 9 are drawn empty.
		int end = (page + 1) * 10 > itemCount ? itemCount : (page + 1) * 10;
		g.setColor(200, 200, 200);
		g.fillRect(7, 69, 162, 65);
		g.setColor(212, 140, 32);
		g.drawRect(7, 69, 162, 65);

		for (int i = 0; i < 10; ++i)
		{
			int item = start + i;
			int x = 14 + i % 5 * 30;
			int y = 72 + i / 5 * 30;
			if (item == selectedCol)
			{
				g.setColor(255, 160, 160);
				g.fillRect(x, y, 28, 28);
			}
			else
			{
				g.setColor(159, 159, 159);
				g.fillRect(x, y, 28, 28);
			}

			g.setColor(212, 140, 32);
			g.drawRect(x, y, 28, 28);
			g.setColor(255, 255, 0);
			g.drawRect(x + 1, y + 1, 26, 26);

			if (item >= start && item < end)
			{
				// Number frames are digit + 1. Item 11 is player 12, so the tens frame is 2 and
				// the units frame is 3.
				int tens = (item + 1) / 10 + 1;
				int units = (item + 1) % 10 + 1;
				// headId strings are zero-based, while strip frames start at 1.
				int headId = Integer.parseInt(roomPlayers[item].headId) + 1;
				drawSpriteFrame(g, images[4], x + 2, y + 2, 24, 24, headId, 0);

				g.setColor(212, 140, 32);
				g.fillRect(x + 14, y + 1, 13, 9);
				g.setColor(255, 255, 0);
				g.drawRect(x + 14, y + 1, 13, 9);
				// 绘制位置编号
				drawSpriteFrame(g, images[9], x + 15, y + 3, 6, 5, tens, 0);
				drawSpriteFrame(g, images[9], x + 20, y + 3, 6, 5, units, 0);
			}
			else
			{
				g.setColor(212, 140, 32);
				g.fillRect(x + 14, y + 1, 13, 9);
				g.setColor(255, 255, 0);
				g.drawRect(x + 14, y + 1, 13, 9);
			}
		}
		// 当前选中玩家的信息
		if (itemCount > 0)
		{
			drawSpriteFrame(g, images[4], 9, 136, 24, 24, Integer.parseInt(roomPlayers[selectedCol].headId) + 1, 0);
			g.setColor(238, 97, 0);
			g.drawString(new StringBuffer("昵称:").append(roomPlayers[selectedCol].nickname)
					.toString(), 39, 136, Graphics.TOP | Graphics.LEFT);
			g.drawString(
					new StringBuffer("性别:").append(
							roomPlayers[selectedCol].gender.equals("0") ? "男" : "女").toString(),
					39, 154, Graphics.TOP | Graphics.LEFT);
		}

		g.setColor(255, 196, 86);
		g.fillRoundRect(29, 167, 118, 9, 3, 3);
		g.setColor(238, 97, 0);
		g.fillRect(29, 175, 118, 6);
		g.drawRoundRect(29, 167, 118, 15, 3, 3);
		// The start button and a second button appear only when this player may start (see
		// changeScreen(109)); otherwise a single button is drawn.
		if (multiPage)
		{
			drawSpriteFrame(g, images[7], 33, 169, 55, 13, 1, 0);
			drawSpriteFrame(g, images[7], 88, 169, 55, 13, 2, 0);
			return;
		}
		drawSpriteFrame(g, images[7], 60, 169, 55, 13, 3, 0);
	}

	/**
	 * 画提示信息弹出框
	 */
	private static void drawFriendTip(Graphics g)
	{
		// Error popup of state 205. Its text is errorMessage, which changeScreen(205) places in
		// the TextPanel.
		g.setColor(125, 0, 0);
		g.fillRoundRect(34, 67, 108, 70, 5, 5);
		g.setColor(235, 97, 4);
		g.fillRoundRect(35, 68, 106, 68, 5, 5);
		g.setColor(125, 0, 0);
		g.drawRoundRect(34, 67, 108, 70, 5, 5);
		g.setColor(252, 238, 252);
		g.fillRect(38, 85, 100, 50);
		g.drawString("友情提示!", 40, 69, Graphics.TOP | Graphics.LEFT);

		// The message scrolls on its own; popup 205 does not use UP or DOWN.
		TextPanel.getInstance().drawText(g, 38, 85, 96, 50, false, true);
		TextPanel.getInstance().autoScroll();
		if (GameHallCanvas.smallFont.getHeight() > 16)
		{
			TextPanel.getInstance().drawTicker(g, 32, 204 - GameHallCanvas.smallFont.getHeight(), 112);
			return;
		}
		TextPanel.getInstance().drawTicker(g, 32, 188, 112);
	}

	/**
	 * 根据弹出菜单所属的界面画对应的菜单
	 */
	private void drawPanelForState(Graphics g)
	{
		// Uses the same previousScreen-to-group mapping as changeScreen(36); screens not listed
		// draw nothing.
		switch (previousScreen)
		{
		case 35:
			this.drawButtonMenu(g, 0, selectedRow);
			return;
		case 40:
		case 75:
			this.drawButtonMenu(g, 1, selectedRow);
			return;
		case 55:
			this.drawButtonMenu(g, 2, selectedRow);
			return;
		case 105:
			this.drawButtonMenu(g, 3, selectedRow);
			return;
		case 108:
			this.drawButtonMenu(g, 4, selectedRow);
			return;
		case 109:
			this.drawButtonMenu(g, 5, selectedRow);
			break;
		default:
			break;
		}
	}

	private static void drawBlackScreen(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, 176, 204);
	}

	/**
	 * 画等待界面
	 */
	private void drawLoadingDots(Graphics g)
	{
		// tick % 10 gives five steps of two frames each, showing one to five dots. When
		// timeoutCounter has run out, the whole app exits, not just the wait.
		g.setColor(125, 0, 0);
		g.fillRoundRect(48, 82, 80, 40, 5, 5);
		g.setColor(235, 97, 0);
		g.fillRoundRect(50, 84, 76, 36, 5, 5);
		g.setColor(252, 238, 252);
		g.fillRoundRect(54, 88, 68, 28, 5, 5);

		// 画提示点
		switch (tick % 10)
		{
		case 0:
		case 1:
			drawSpriteFrame(g, images[0], 61, 95, 47, 12, 20, 0);
			g.setColor(125, 0, 0);
			g.drawString(".  ", 101, 92, Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
		case 3:
			drawSpriteFrame(g, images[0], 61, 95, 47, 12, 20, 0);
			g.setColor(125, 0, 0);
			g.drawString(".. ", 101, 92, Graphics.TOP | Graphics.LEFT);
			break;
		case 4:
		case 5:
			drawSpriteFrame(g, images[0], 61, 95, 47, 12, 20, 0);
			g.setColor(125, 0, 0);
			g.drawString("...", 101, 92, Graphics.TOP | Graphics.LEFT);
			break;
		case 6:
		case 7:
			drawSpriteFrame(g, images[0], 61, 95, 47, 12, 20, 0);
			g.setColor(125, 0, 0);
			g.drawString("....", 101, 92, Graphics.TOP | Graphics.LEFT);
			break;
		case 8:
		case 9:
			drawSpriteFrame(g, images[0], 61, 95, 47, 12, 20, 0);
			g.setColor(125, 0, 0);
			g.drawString(".....", 101, 92, Graphics.TOP | Graphics.LEFT);
			break;
		default:
			break;
		}

		// 等待超时则退出
		if (timeoutCounter <= 0)
			exitApp(false);
		if (GameHallCanvas.smallFont.getHeight() > 16)
		{
			TextPanel.getInstance().drawTicker(g, 32, 204 - GameHallCanvas.smallFont.getHeight(), 112);
			return;
		}
		TextPanel.getInstance().drawTicker(g, 32, 188, 112);
	}

	/**
	 * 画公告界面
	 */
	private void drawAnnouncement(Graphics g)
	{
		this.drawTitledPanel(g, "公告信息", -1, -1, false);
		g.setColor(125, 0, 0);
		// Text scrolls by itself. The key handler for 120 ignores every key, so this screen stays
		// until the network side switches to targetScreen.
		TextPanel.getInstance().drawText(g, 10, 30, 156, 130, false, true);
		TextPanel.getInstance().autoScroll();
		g.drawImage(images[11], 31, 165, Graphics.TOP | Graphics.LEFT);
		drawSpriteFrame(g, images[10], 104, 170, 40, 10, tick % 3 + 1, 0);
	}

	/**
	 * 画选择座位界面
	 */
	private void drawSeatSelection(Graphics g)
	{
		// Field 3 of the selected room row is the seat count per table.
		this.drawSeatPicker(g, Integer.parseInt(selectedRoom[3]));
	}

	/**
	 * 画房间列表选择界面
	 */
	private void drawRoomListScreen(Graphics g)
	{
		this.drawTitledPanel(g, "游戏房间列表", 1, 2, true);

		// Up arrow only when rows exist above the window.
		if (scrollOffset > 3)
			drawSpriteFrame(g, images[1], 84, 30 + tick % 2, 7, 7, 3, 0);
		if (rowCount - scrollOffset > 2)
			drawSpriteFrame(g, images[1], 84, 175 + tick % 2, 7, 7, 4, 0);

		// A window of up to five rows at a 27-pixel pitch. With scrollOffset 4 and eight rooms,
		// rooms 1 to 5 are shown and selectedRow 5 is highlighted in slot 4.
		int start = scrollOffset - 3;
		int end = (scrollOffset + 2 < rowCount) ? scrollOffset + 2 : rowCount;
		int selected = selectedRow - scrollOffset + 3;
		g.setColor(255, 160, 160);
		g.fillRect(7, 39 + selected * 27, 162, 18);
		g.setColor(125, 0, 0);
		// Each line shows field 0 of the room row and its player count from field 4.
		for (int i = start; i < end; i++)
			g.drawString(new StringBuffer(String.valueOf(rooms[i][0])).append("(").append(
					rooms[i][4]).append("人)").toString(),
					88, (i - start) * 27 + 29 + 7 + 3, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * 画游戏模式选择界面（自动分配或房间列表）
	 */
	private void drawGameModeMenu(Graphics g)
	{
		this.drawTitledPanel(g, "游戏模式", 1, 3, true);
		g.setColor(255, 160, 160);
		// The row 0 highlight is at y 66 and the row 1 highlight at y 134, matching the labels at
		// 68 and 136.
		g.fillRect(7, 68 * (selectedRow + 1) - 2, 162, 18);
		drawSpriteFrame(g, images[0], 64, 68, 47, 12, 9, 0);
		drawSpriteFrame(g, images[0], 64, 136, 47, 12, 8, 0);
	}

	/**
	 * 画奖励计划界面
	 */
	private void drawRewardPlan(Graphics g)
	{
		this.drawTitledPanel(g, "奖励计划", 1, 0, false);
		TextPanel.getInstance().drawText(g, 10, 32, 156, 150, true, false);
	}

	/**
	 * 画聊天交友界面
	 */
	private void drawChatFriends(Graphics g)
	{
		this.drawTitledPanel(g, "聊天交友", 1, 0, false);
		TextPanel.getInstance().drawText(g, 10, 32, 156, 150, true, false);
	}

	/**
	 * 画基本操作界面
	 */
	private void drawBasicOps(Graphics g)
	{
		this.drawTitledPanel(g, "基本操作", 1, 0, false);
		TextPanel.getInstance().drawText(g, 10, 32, 156, 150, true, false);
	}

	/**
	 * 画玩游戏菜单（左右键切换分页）
	 */
	private void drawPlayMenu(Graphics g)
	{
		// The three tabs (play menu 75, hall menu 40 and game list 35) each draw only when
		// selectedCol equals their own index. LEFT or RIGHT changes selectedCol in keyPressed, and
		// the next paint here enters the other tab's screen.
		switch (selectedCol)
		{
		case 0:
			this.drawTabBar(g, 1);
			g.setColor(255, 160, 160);
			g.fillRoundRect(66, 18 + 64 + selectedRow * 16, 49, 16, 3, 3);
			int count = 6;
			// Draws rows 5 down to 0. The selected row gets icon frame 4 and the others frame 5.
			while (--count >= 0)
			{
				if (selectedRow == count)
				{
					drawSpriteFrame(g, images[6], 52, 18 + 66 + count * 16, 14, 14, 4, 0);
				}
				else
				{
					drawSpriteFrame(g, images[6], 52, 18 + 66 + count * 16, 14, 14, 5, 0);
				}

				// 画文字
				drawSpriteFrame(g, images[0], 67, 18 + 66 + count * 16, 47, 12,
						playMenuTextIds[count], 0);
			}
			return;
		case 1:
			this.changeScreen(40);
			return;
		case 2:
			// Passing through waiting screen 125 records this screen in returnScreen. With servers
			// cleared, changeScreen(35) requests a new list and stays on the waiting screen until
			// the list arrives.
			this.changeScreen(125);
			this.servers = null;
			this.changeScreen(35);
			break;
		default:
			break;
		}
	}

	/**
	 * 画信息内容界面
	 */
	private void drawMessageContent(Graphics g)
	{
		this.drawTitledPanel(g, "信息内容", 1, 0, true);

		g.setColor(125, 0, 0);
		// The header comes from fields 2 and 0 of the selected inbox row. The body (field 4) was
		// put in the TextPanel by changeScreen(70).
		g.drawString(
				new StringBuffer(String.valueOf(inbox[selectedRow][2])).append("于").append(
						inbox[selectedRow][0]).append("发送的消息:").toString(), 9, 31,
				Graphics.TOP | Graphics.LEFT);
		TextPanel.getInstance().drawText(g, 9, 50, 158, 130, true, false);
	}

	/**
	 * 画我的信箱列表界面
	 */
	private void drawMailbox(Graphics g)
	{
		this.drawTitledPanel(g, "我的信息", 1, 0, true);

		// 好友信息
		g.setColor(180, 180, 180);
		g.fillRoundRect(8, 30, 80, 30, 5, 5);
		// 我的信箱
		g.setColor(255, 160, 160);
		g.fillRoundRect(88, 30, 80, 30, 5, 5);
		// 主体
		g.fillRoundRect(8, 50, 160, 130, 5, 5);

		// 文字
		g.setColor(0, 0, 0);
		g.drawString("好友信息", 48, 33, Graphics.TOP | Graphics.HCENTER);

		g.setColor(125, 0, 0);
		g.drawString("我的信箱", 128, 33, Graphics.TOP | Graphics.HCENTER);

		g.setColor(255, 239, 250);
		g.fillRect(10, 53, 156, 124);
		g.setColor(125, 0, 0);
		g.drawRect(10, 52, 156, 126);

		// Pages hold four rows. With rowCount 6 and selectedRow 5, start is 4 and two rows are
		// drawn. With selectedRow 2, start is 0, four rows are drawn and a down arrow shows.
		int start = selectedRow / 4 * 4;
		int length;
		if (selectedRow > 3)
			drawSpriteFrame(g, images[1], 84, 52, 7, 7, 3, 0);
		if (rowCount - start > 3)
		{
			length = 4;
			drawSpriteFrame(g, images[1], 84, 175, 7, 7, 4, 0);
		}
		else
		{
			length = rowCount - start;
		}
		g.setColor(255, 160, 160);
		g.fillRect(11, 52 + 8 + selectedRow % 4 * 16, 154, 16);
		g.setColor(125, 0, 0);
		for (int i = start; i < start + length; i++)
		{
			g.drawString(
					new StringBuffer(String.valueOf(inbox[i][2])).append("...")
							.append(inbox[i][0]).toString(),
					13, 52 + 8 + 1 + (i - start) * 16, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * 画好友信息页（功能未开放）
	 */
	private void drawFriendInfo(Graphics g)
	{
		this.drawTitledPanel(g, "我的信息", 1, 0, true);

		// 我的信箱
		g.setColor(180, 180, 180);
		g.fillRoundRect(88, 30, 80, 30, 5, 5);
		// 好友信息
		g.setColor(255, 160, 160);
		g.fillRoundRect(8, 30, 80, 30, 5, 5);
		// 背景
		g.fillRoundRect(8, 50, 160, 130, 5, 5);

		// 文字
		g.setColor(0, 0, 0);
		g.drawString("我的信箱", 128, 33, Graphics.TOP | Graphics.HCENTER);

		g.setColor(125, 0, 0);
		g.drawString("好友信息", 48, 33, Graphics.TOP | Graphics.HCENTER);
		g.setColor(255, 239, 250);
		g.fillRect(10, 53, 156, 124);
		g.setColor(125, 0, 0);
		g.drawRect(10, 52, 156, 126);

		g.drawString("好友功能尚未开放", 88, 50 + 52, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * 画玩家搜索结果界面
	 */
	private void drawPlayerSearchResult(Graphics g)
	{
		this.drawTitledPanel(g, "玩家搜索结果", 1, 0, true);
		if (searchResults != null && searchResults.length > 0)
		{
			g.setColor(255, 160, 160);
			g.fillRect(14 + selectedCol * 30, 30, 26, 26);
			g.setColor(125, 0, 0);
			g.drawRect(14 + selectedCol * 30, 30, 26, 26);
			int length = searchResults.length;
			// 结果满一页时可向右翻页
			if (length == 5)
			{
				// Results arrive five at a time, so a full page may have more. RIGHT on the last
				// result wraps selectedCol to 0, and handleKeyAction then asks for the next page.
				drawSpriteFrame(g, images[1], 163, 40, 7, 7, 2, 0);
			}
			for (int i = 0; i < length; i++)
			{
				drawSpriteFrame(g, images[4], 16 + i * 30, 32, 24, 24, Integer.parseInt(searchResults[i].headId) + 1, 0);
			}
			PlayerRecord player = searchResults[selectedCol];
			g.setColor(125, 0, 0);
			g.drawString(new StringBuffer("昵 称：        ").append(player.nickname).toString(), 15, 64,
					Graphics.TOP | Graphics.LEFT);
			g.drawString(new StringBuffer("性 别：        ").append(player.gender.equals("0") ? "男" : "女")
					.toString(), 15, 82, Graphics.TOP | Graphics.LEFT);
			g.drawString(new StringBuffer("生 日：        ").append(player.birthday).toString(), 15, 100,
					Graphics.TOP | Graphics.LEFT);
			g.drawString(new StringBuffer("地 区：        ").append(player.region).toString(), 15, 118,
					Graphics.TOP | Graphics.LEFT);
			g.drawString(new StringBuffer("积 分：        ").append(player.score).toString(), 15, 136,
					Graphics.TOP | Graphics.LEFT);
			g.drawString(new StringBuffer("所在游戏：     ").append(player.gameName).toString(), 15, 154,
					Graphics.TOP | Graphics.LEFT);
			return;
		}
		g.setColor(125, 0, 0);
		g.drawString("没有符合搜寻条件的玩家", 88, 102, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * 画个人信息界面
	 */
	private void drawPersonalInfo(Graphics g)
	{
		int headId = Integer.parseInt(profile.headId) + 1;

		this.drawTitledPanel(g, "个人信息", 1, 6, true);

		g.setColor(255, 160, 160);
		// Row 1 is taller so it fits the 24-pixel avatar.
		switch (selectedRow)
		{
		case 0:
			g.fillRoundRect(13, 34, 150, 20, 4, 4);
			break;
		case 1:
			g.fillRoundRect(13, 54, 150, 30, 4, 4);
			break;
		case 2:
			g.fillRoundRect(13, 84, 150, 20, 4, 4);
			break;
		case 3:
			g.fillRoundRect(13, 104, 150, 20, 4, 4);
			break;
		case 4:
			g.fillRoundRect(13, 124, 150, 20, 4, 4);
			break;
		default:
			break;
		}

		g.setColor(125, 0, 0);

		g.drawString(new StringBuffer("昵称:").append("   ").append(
				profile.nickname).toString(), 15, 35, Graphics.TOP | Graphics.LEFT);
		g.drawString("头像:   ", 15, 55, Graphics.TOP | Graphics.LEFT);
		drawSpriteFrame(g, images[4], 45, 55, 24, 24, headId, 0);

		g.drawString(new StringBuffer("性别:").append("   ").append(
				profile.gender.equals("0") ? "男" : "女").toString(), 15, 85, Graphics.TOP | Graphics.LEFT);
		g.drawString(new StringBuffer("生日:").append("   ").append(profile.birthday)
				.toString(), 15, 105, Graphics.TOP | Graphics.LEFT);
		// The password row always shows a fixed mask rather than the stored value.
		g.drawString("密码:   ********", 15, 125, Graphics.TOP | Graphics.LEFT);

		g.setColor(235, 97, 0);
		g.drawString(new StringBuffer("地区:").append("   ").append(profile.region)
				.toString(), 15, 145, Graphics.TOP | Graphics.LEFT);
		g.drawString(new StringBuffer("积分:").append("   ").append(profile.score)
				.toString(), 15, 165, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 画头像选择界面
	 */
	private void drawAvatarPicker(Graphics g)
	{
		// Heads are 24 pixels wide in the strip, so the strip width gives the head count.
		int count = images[4].getWidth() / 24;
		// Sixteen heads (four rows of four) per page. With 22 heads and selectedRow 5, this is
		// page 2, showing heads 16 to 21.
		int page = selectedRow / 4 + 1;
		this.drawTitledPanel(g, "头像修改", 3, 0, true);
		if (selectedRow > 3)
			drawSpriteFrame(g, images[1], 85, 30, 7, 7, 3, 0);
		if (rowCount > page * 4)
			drawSpriteFrame(g, images[1], 85, 177, 7, 7, 4, 0);
		int end = (count < page * 16) ? count : page * 16;

		int start = (page - 1) * 16;
		for (int i = start; i < end; i++)
		{
			int loc = i % 16;
			drawSpriteFrame(g, images[4], loc % 4 * 40 + 16, loc / 4 * 35 + 42, 24, 24,
					i + 1, 0);
		}
		// 判断是否越界
		if (selectedRow * 4 + selectedCol > count - 1)
		{
			// A cursor past the last head is put back where it was before the key. For example,
			// row 5 column 3 is index 23, which does not exist when there are 22 heads.
			selectedRow = savedRow;
			selectedCol = savedCol;
		}
		g.setColor(125, 0, 0);
		g.drawRect(selectedCol % 4 * 40 + 15, selectedRow % 4 * 35 + 41, 25, 25);
	}

	/**
	 * 画大厅功能菜单（左右键切换分页）
	 */
	private void drawHallMenu(Graphics g)
	{
		// Tab 1 of the three tabs; drawPlayMenu describes how selectedCol switches tabs.
		switch (selectedCol)
		{
		case 0:
			this.changeScreen(75);
			return;
		case 1:
			this.drawTabBar(g, 2);

			g.setColor(255, 160, 160);
			g.fillRoundRect(66, 82 + selectedRow * 20, 49, 18, 4, 4);
			// 显示游戏大厅的菜单列表
			for (int i = 4; --i >= 0;)
			{
				if (selectedRow == i)
				{
					drawSpriteFrame(g, images[6], 52, 84 + i * 20, 14, 14, 4, 0);
				}
				else
				{
					drawSpriteFrame(g, images[6], 52, 84 + i * 20, 14, 14, 5, 0);
				}

				// 画文字
				drawSpriteFrame(g, images[0], 67, 84 + i * 20, 47, 12,
						hallMenuTextIds[i], 0);
			}
			return;
		case 2:
			this.changeScreen(125);
			this.servers = null;
			this.changeScreen(35);
			break;
		default:
			break;
		}
	}

	/**
	 * 画游戏列表界面（左右键切换分页）
	 */
	private void drawGameList(Graphics g)
	{
		// Loads the hall set; the image cache makes repeated calls free.
		this.loadImages((short) 35);

		int textHeight = GameHallCanvas.smallFont.getHeight() + 2;
		switch (selectedCol)
		{
		case 0:
			this.changeScreen(75);
			return;
		case 1:
			this.changeScreen(40);
			return;
		case 2:
			this.drawTabBar(g, 3);

			if (servers != null)
			{
				// Rows per page depend on the font. A 14-pixel font gives textHeight 16 and five
				// rows per page, so selectedRow 7 is on page 1 in slot 2.
				int rowsPerPage = 82 / textHeight;
				int section = selectedRow / rowsPerPage;
				int loc = selectedRow % rowsPerPage;
				// On pages before the last, to is the end of the page; otherwise it is rowCount.
				// For 12 rows, page 1 draws rows 5 to 9.
				int to = (section < rowCount / rowsPerPage) ? (section + 1) * rowsPerPage : rowCount;

				if (section > 0)
					drawSpriteFrame(g, images[1], 84, 81 + tick % 2, 7, 7, 3, 0);
				if (rowCount > (section + 1) * rowsPerPage)
					drawSpriteFrame(g, images[1], 84, 174 - tick % 2, 7, 7, 4, 0);

				// 焦点
				g.setColor(255, 160, 160);
				g.fillRect(7, 90 + loc * textHeight, 163, textHeight);

				// Drawn from last to first. Rows whose code is a supported channel are dark red
				// and the others grey.
				for (int i = to; --i >= section * rowsPerPage;)
				{
					boolean isChannel = false;
					for (int j = 0; j < channelTypes.length; j++)
					{
						if (servers[i][0].equals(channelTypes[j]))
						{
							isChannel = true;
							break;
						}
					}
					// 本包内的游戏高亮显示
					if (isChannel)
						g.setColor(125, 0, 0);
					else
						g.setColor(180, 180, 180);
					g.drawString(new StringBuffer(String.valueOf(servers[i][1]))
							.append("...在线人数").append(servers[i][4]).append("人").toString(),
							88, 90 + i % rowsPerPage * textHeight, Graphics.TOP
									| Graphics.HCENTER);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 把本包支持的游戏排到列表前面
	 */
	private void sortChannelsFirst()
	{
		// Marks which rows belong to a channel in channelTypes.
		boolean[] channels = new boolean[servers.length];
		for (int i = 0; i < servers.length; i++)
		{
			channels[i] = false;
			for (int j = 0; j < channelTypes.length; j++)
			{
				if (servers[i][0].equals(channelTypes[j]))
				{
					channels[i] = true;
					break;
				}
			}
		}

		for (int i = 0; i < servers.length; i++)
		{
			// Each unsupported row is swapped with the next supported row after it, so supported
			// rows keep their order and unsupported ones may not. [X, A, Y, B] with A and B
			// supported becomes [A, X, Y, B] and then [A, B, Y, X].
			if (!channels[i])
			{
				for (int j = i + 1; j < servers.length; j++)
				{
					if (channels[j])
					{
						String[] item = servers[j];
						servers[j] = servers[i];
						servers[i] = item;
						channels[i] = true;
						channels[j] = false;
						break;
					}
				}
			}
		}
	}

	/**
	 * 画客服信息界面
	 */
	private void drawServiceInfo(Graphics g)
	{
		this.drawTitledPanel(g, "客服信息", 1, 0, false);
		g.setColor(125, 0, 0);

		g.drawString("运营商:示例公司", 7 + 2, 20 + 8, Graphics.TOP | Graphics.LEFT);
		g.drawString("客服电话:000-00000000", 7 + 2, 33 + 15, Graphics.TOP | Graphics.LEFT);
		g.drawString("客服QQ:10000000", 7 + 2, 46 + 22, Graphics.TOP | Graphics.LEFT);
		g.drawString("官方网站:www.community.example", 7 + 2, 59 + 29, Graphics.TOP | Graphics.LEFT);
		g.drawString("官方论坛:bbs.community.example", 7 + 2, 72 + 36, Graphics.TOP | Graphics.LEFT);
		g.drawString("官方WAP:wap.community.example", 7 + 2, 85 + 43, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 画社区帮助界面
	 */
	private void drawCommunityHelp(Graphics g)
	{
		this.drawTitledPanel(g, "社区帮助", 1, 0, false);
		TextPanel.getInstance().drawText(g, 9, 28, 158, 155, true, false);
	}

	/**
	 * 画游戏设置界面（音乐、音效的开启与关闭）
	 */
	private void drawSettings(Graphics g)
	{
		// The flags are read straight from the current player record, and LEFT or RIGHT on screen
		// 15 flips them. A new music setting takes effect when -22 returns to the play menu, which
		// calls setMusicPlaying(true).
		String musicState = (PlayerRegistry.current().musicOn ? "开启" : "关闭");
		String sfxState = (PlayerRegistry.current().soundOn ? "开启" : "关闭");

		this.drawTitledPanel(g, "游戏设置", 3, 0, false);
		g.setColor(255, 160, 160);
		// The row 0 highlight is at y 66 and the row 1 highlight at y 100.
		g.fillRect(7, 34 * (2 + selectedRow) - 2, 162, 20);

		if (selectedRow == 0)
			g.setColor(125, 0, 0);
		else
			g.setColor(235, 97, 0);
		// 设置游戏音乐
		g.drawString("音    乐 :   ", 88, 68, Graphics.TOP | Graphics.RIGHT);
		drawSpriteFrame(g, images[1], 88, 73, 7, 7, 1, 0);
		g.drawString(musicState, 95, 68, Graphics.TOP | Graphics.LEFT);
		// The right arrow follows the state text, so its x depends on the text width.
		drawSpriteFrame(g, images[1], 88 + Font.getDefaultFont().stringWidth(musicState) + 7, 73, 7, 7, 2, 0);
		if (selectedRow == 1)
			g.setColor(125, 0, 0);
		else
			g.setColor(235, 97, 0);
		// 设置游戏音效
		g.drawString("音    效 :   ", 88, 102, Graphics.TOP | Graphics.RIGHT);
		drawSpriteFrame(g, images[1], 88, 107, 7, 7, 1, 0);
		g.drawString(sfxState, 95, 102, Graphics.TOP | Graphics.LEFT);
		drawSpriteFrame(g, images[1], 88 + Font.getDefaultFont().stringWidth(sfxState) + 7, 107, 7, 7, 2, 0);
	}

	/**
	 * 画闪屏界面
	 */
	private void drawSplashScreen(Graphics g)
	{
		// 初始加载游戏logo图片
		this.loadImages((short) 0);
		// After 20 frames (about two seconds at the starting 100 ms delay), moves to the main
		// menu.
		if (tick > 20)
		{
			changeScreen(8);
		}

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 204);
		g.drawImage(images[1], 88, 35, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(images[5], 88, 130, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(images[2], 88, 180, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * 画弹出菜单
	 */
	private void drawButtonMenu(Graphics g, int menu, int selected)
	{
		// Items stack upward from y 184, 17 pixels apart, so the last item is lowest. With three
		// items: item 0 at y 150, item 1 at 167, item 2 at 184.
		int count = menuGroups[menu].length;
		if (GameHallCanvas.smallFont.getHeight() > 16)
			TextPanel.getInstance().drawTicker(g, 32, 204 - GameHallCanvas.smallFont.getHeight(), 112);
		else
			TextPanel.getInstance().drawTicker(g, 32, 188, 112);

		for (int i = 0; i < count; i++)
		{
			int loc = count - i - 1;
			// 选择菜单
			if (i == selected)
			{
				drawSpriteFrame(g, images[3], 3, 184 - loc * 17, 51, 17, 1, 0);
			}
			else
			{
				drawSpriteFrame(g, images[3], 3, 184 - loc * 17, 51, 17, 2, 0);
			}
			// 画文字
			drawSpriteFrame(g, images[0], 4, 186 - loc * 17, 47, 12, menuGroups[menu][i], 0);
		}

		// Covers the soft-key area and draws the close label, frame 4.
		g.setColor(235, 97, 0);
		g.fillRect(147, 188, 25, 12);
		drawSpriteFrame(g, images[2], 147, 188, 25, 12, 4, 0);
	}

	/**
	 * 画带分页标签的大厅背景
	 */
	private void drawTabBar(Graphics g, int menu)
	{
		// first, second and third are icon frames for the three tab slots. The active tab's frame,
		// equal to the menu number, goes to the lower middle slot between the two arrows; for
		// example, menu 2 puts frame 2 there and frames 1 and 3 on top. Each label uses its icon
		// frame + 1.
		byte first = 0;
		byte second = 0;
		byte third = 0;
		// headId is zero-based; strip frames start at 1.
		int headId = Integer.parseInt(PlayerRegistry.current().headId) + 1;

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 204);
		// 大背景
		g.setColor(161, 34, 0);
		g.fillRect(1, 1, 174, 182);
		g.fillRect(1, 186, 174, 16);
		// 小背景
		g.setColor(235, 97, 0);
		g.fillRoundRect(2, 2, 172, 182, 2, 2);
		g.fillRoundRect(2, 187, 172, 14, 2, 2);
		g.setColor(125, 0, 0);
		g.drawRoundRect(2, 2, 172, 182, 2, 2);
		g.drawRoundRect(2, 187, 172, 14, 2, 2);
		g.setColor(255, 239, 250);

		g.fillRoundRect(7, 29, 162, 50, 4, 4);
		g.fillRoundRect(7, 81, 162, 100, 4, 4);
		switch (menu)
		{
		case 1:
			first = 3;
			second = 2;
			third = 1;
			break;
		case 2:
			first = 1;
			second = 3;
			third = 2;
			break;
		case 3:
			first = 2;
			second = 1;
			third = 3;
			break;
		default:
			break;
		}
		drawSpriteFrame(g, images[6], 22, 38, 14, 14, first, 0);
		drawSpriteFrame(g, images[0], 39, 39, 47, 12, first + 1, 0);
		drawSpriteFrame(g, images[6], 95, 38, 14, 14, second, 0);
		drawSpriteFrame(g, images[0], 112, 39, 47, 12, second + 1, 0);
		drawSpriteFrame(g, images[6], 56, 58, 14, 14, third, 0);
		drawSpriteFrame(g, images[0], 73, 59, 47, 12, third + 1, 0);
		drawSpriteFrame(g, images[1], 48, 62, 7, 7, 1, 0);
		drawSpriteFrame(g, images[1], 121, 62, 7, 7, 2, 0);

		// 头像
		drawSpriteFrame(g, images[4], 8, 3, 24, 24, headId, 0);
		g.drawString("游戏大厅", 34, 22, Graphics.BOTTOM | Graphics.LEFT);

		// 软键
		drawSpriteFrame(g, images[2], 147, 188, 25, 12, 1, 0);
		drawSpriteFrame(g, images[2], 6, 188, 25, 12, 2, 0);
		if (GameHallCanvas.smallFont.getHeight() > 16)
		{
			TextPanel.getInstance().drawTicker(g, 32, 204 - GameHallCanvas.smallFont.getHeight(), 112);
			return;
		}
		TextPanel.getInstance().drawTicker(g, 32, 188, 112);
	}

	/**
	 * 画带标题和软键的面板背景
	 */
	private void drawTitledPanel(Graphics g, String title, int rightKey, int leftKey, boolean withHeader)
	{
		// headId is zero-based; strip frames start at 1.
		int headId = Integer.parseInt(PlayerRegistry.current().headId) + 1;

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 204);
		// 大背景
		g.setColor(161, 34, 0);
		g.fillRect(1, 1, 174, 184);
		g.fillRect(1, 204 - 14 - 4, 174, 16);
		// 小背景
		g.setColor(235, 97, 0);
		g.fillRoundRect(2, 2, 172, 182, 2, 2);
		g.fillRoundRect(2, 187, 172, 14, 2, 2);

		g.setColor(125, 0, 0);
		g.drawRoundRect(2, 2, 172, 182, 2, 2);
		g.drawRoundRect(2, 187, 172, 14, 2, 2);
		g.setColor(255, 239, 250);

		// Without a header, the title is white at the top and the body is taller. With a header,
		// the avatar and title are drawn as on the tab bar.
		if (!withHeader)
		{
			g.fillRoundRect(7, 18, 162, 163, 5, 5);
			g.setColor(0xFFFFFF);
			g.drawString(title, 8, 3, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			g.fillRoundRect(7, 29, 162, 152, 5, 5);
			drawSpriteFrame(g, images[4], 8, 3, 24, 24, headId, 0);
			g.drawString(title, 34, 22, Graphics.BOTTOM | Graphics.LEFT);
		}
		// A key id of 0 or less leaves that soft key blank.
		if (rightKey > 0)
			drawSpriteFrame(g, images[2], 147, 188, 25, 12, rightKey, 0);
		if (leftKey > 0)
			drawSpriteFrame(g, images[2], 6, 188, 25, 12, leftKey, 0);

		if (GameHallCanvas.smallFont.getHeight() > 16)
		{
			TextPanel.getInstance().drawTicker(g, 32, 204 - GameHallCanvas.smallFont.getHeight(), 112);
			return;
		}
		TextPanel.getInstance().drawTicker(g, 32, 188, 112);
	}

	/**
	 * 画保存修改确认框
	 */
	private void drawSaveConfirm(Graphics g)
	{
		g.setColor(161, 34, 0);
		g.fillRoundRect(0, 124, 176, 80, 5, 5);
		g.setColor(235, 97, 0);
		g.fillRoundRect(1, 125, 174, 78, 5, 5);

		g.setColor(255, 239, 250);
		g.fillRoundRect(6, 130, 164, 60, 5, 5);
		g.setColor(125, 0, 0);
		g.drawRoundRect(2, 191, 172, 14, 2, 2);

		// Only the personal-info save prompt is defined; any other savedScreen draws just the
		// frame and the key label.
		switch (savedScreen)
		{
		case 46:
			g.setColor(125, 0, 0);
			g.drawString("保存你所做的修改吗？", 88, 133, Graphics.TOP | Graphics.HCENTER);

			g.drawString("保存", 88, 151, Graphics.TOP | Graphics.HCENTER);
			g.drawString("放弃", 88, 167, Graphics.TOP | Graphics.HCENTER);

			// Blinking marker beside the chosen option, with two frames alternating each tick.
			if (selectedRow == 0)
			{
				drawSpriteFrame(g, images[5], 61, 152, 14, 14, tick % 2 + 1, 0);
				break;
			}
			drawSpriteFrame(g, images[5], 61, 168, 14, 14, tick % 2 + 1, 0);
			break;
		default:
			break;
		}
		drawSpriteFrame(g, images[2], 147, 192, 25, 12, 3, 0);
	}

	/**
	 * 画选桌界面，每页六张桌子
	 */
	private void drawSeatPicker(Graphics g, int seatCount)
	{
		this.loadImages((short) 107);
		// Six tables per page, in two columns 81 pixels wide and three rows 52 pixels high. With
		// selectedRow 7, this is page 2 showing indices 6 to 11, and index 7 lands in the
		// right-hand cell of the first row.
		int page = selectedRow / 6 + 1;
		this.drawTitledPanel(g, "选择位子", 7, 2, true);
		if (page > 1)
			drawSpriteFrame(g, images[1], 84, 30, 7, 7, 3, 0);
		int start = selectedRow / 6 * 6;
		int end;
		// Down arrow only when more tables follow this page.
		if (page * 6 >= rowCount)
		{
			end = rowCount;
		}
		else
		{
			end = page * 6;
			drawSpriteFrame(g, images[1], 84, 177, 7, 7, 4, 0);
		}
		for (int i = start; i < end; i++)
		{
			int x = 7 + (i - start) % 2 * 81;
			int y = 29 + (i - start) / 2 * 52;
			tables[i][2].startsWith("1");
			this.drawTable(g, seatCount, x, y, i + 1, seatMap[i], selectedRow);
		}
	}

	/**
	 * 画一张桌子及坐在上面的玩家
	 */
	private void drawTable(Graphics g, int seatCount, int x, int y, int tableNo, byte[] seats, byte selected)
	{
		// tableNo is 1-based and selected is the zero-based cursor row, hence the selected + 1
		// comparisons.
		int[] tableDigits = new int[2];
		int[] seatedDigits = new int[2];
		int[] countDigits = new int[2];
		try
		{
			tableDigits[0] = tableNo / 10;
			tableDigits[1] = tableNo % 10;
			// Occupied seats are those holding a nonzero player index.
			int seated = 0;
			for (int i = 0; i < seats.length; i++)
			{
				if (seats[i] > 0)
				{
					seated++;
				}
			}
			seatedDigits[0] = seated / 10;
			seatedDigits[1] = seated % 10;
			countDigits[0] = seatCount / 10;
			countDigits[1] = seatCount % 10;
			// Rooms with more than four seats share the large-table layout.
			int layout = seatCount > 4 ? 5 : seatCount;
			boolean playing;
			// Whether the table is playing comes from its first seated player; an empty table
			// counts as not playing.
			if (seats[0] > 0)
			{
				playing = searchResults[seats[0] - 1].playing;
			}
			else
			{
				playing = false;
			}
			if (selected + 1 == tableNo)
			{
				g.setColor(255, 160, 160);
				g.fillRect(x + 1, y + 1, 79, 48);
			}
			switch (layout)
			{
			case 2:
				drawSpriteFrame(g, images[6], x + slotsTwo[0][0], y + slotsTwo[0][1], 15, 23, 1, 0);
				drawSpriteFrame(g, images[6], x + slotsTwo[1][0], y + slotsTwo[1][1], 15, 23, 2, 0);
				if (playing)
				{
					drawSpriteFrame(g, images[7], x + tableOffset[0], y + tableOffset[1], 25, 25, 1, 0);
				}
				else
				{
					drawSpriteFrame(g, images[7], x + tableOffset[0], y + tableOffset[1], 25, 25, 2, 0);
				}
				for (int i = 0; i < 2; i++)
				{
					// Table number as two digits with frame = digit + 1, so table 7 draws 0 then
					// 7.
					drawSpriteFrame(g, images[8], x + tableNoOffset[0] + i * 7, y + tableNoOffset[1], 7, 10, tableDigits[i] + 1, 0);
				}
				if (seats[0] > 0)
				{
					for (int i = 0; i < seats.length; i++)
					{
						if (seats[i] > 0)
						{
							drawSpriteFrame(g, images[4], x + slotsTwo[i][0] - 4, y + slotsTwo[i][1], 24, 24,
									Integer.parseInt(searchResults[seats[i] - 1].headId) + 1, 0);
						}
					}
				}
				break;
			case 3:
				drawSpriteFrame(g, images[6], x + slotsThree[0][0], y + slotsThree[0][1], 15, 23, 1, 0);
				drawSpriteFrame(g, images[6], x + slotsThree[1][0], y + slotsThree[1][1], 15, 23, 2, 0);
				drawSpriteFrame(g, images[6], x + slotsThree[2][0], y + slotsThree[2][1], 15, 23, 2, 0);
				if (playing)
				{
					drawSpriteFrame(g, images[7], x + tableOffset[0], y + tableOffset[1], 25, 25, 1, 0);
				}
				else
				{
					drawSpriteFrame(g, images[7], x + tableOffset[0], y + tableOffset[1], 25, 25, 2, 0);
				}
				for (int i = 0; i < 2; i++)
				{
					drawSpriteFrame(g, images[8], x + tableNoOffset[0] + i * 7, y + tableNoOffset[1], 7, 10, tableDigits[i] + 1, 0);
				}
				if (seats[0] > 0)
				{
					for (int i = 0; i < seats.length; i++)
					{
						if (seats[i] > 0)
						{
							drawSpriteFrame(g, images[4], x + slotsThree[i][0] - 4, y + slotsThree[i][1], 24, 24,
									Integer.parseInt(searchResults[seats[i] - 1].headId) + 1, 0);
						}
					}
				}
				break;
			case 4:
				drawSpriteFrame(g, images[6], x + slotsFour[0][0], y + slotsFour[0][1], 15, 23, 1, 0);
				drawSpriteFrame(g, images[6], x + slotsFour[1][0], y + slotsFour[1][1], 15, 23, 2, 0);
				drawSpriteFrame(g, images[6], x + slotsFour[2][0], y + slotsFour[2][1], 15, 23, 1, 0);
				drawSpriteFrame(g, images[6], x + slotsFour[3][0], y + slotsFour[3][1], 15, 23, 2, 0);
				if (playing)
				{
					drawSpriteFrame(g, images[7], x + tableOffset[0], y + tableOffset[1], 25, 25, 1, 0);
				}
				else
				{
					drawSpriteFrame(g, images[7], x + tableOffset[0], y + tableOffset[1], 25, 25, 2, 0);
				}
				for (int i = 0; i < 2; i++)
				{
					drawSpriteFrame(g, images[8], x + tableNoOffset[0] + i * 7, y + tableNoOffset[1], 7, 10, tableDigits[i] + 1, 0);
				}
				if (seats[0] > 0)
				{
					for (int i = 0; i < seats.length; i++)
					{
						if (seats[i] > 0)
						{
							drawSpriteFrame(g, images[4], x + slotsFour[i][0] - 4, y + slotsFour[i][1], 24, 24,
									Integer.parseInt(searchResults[seats[i] - 1].headId) + 1, 0);
						}
					}
				}
				break;
			case 5:
				// 多人桌：只画人物性别标记和人数
				g.drawImage(images[5], x + bigTablePos[0], y + bigTablePos[1], Graphics.TOP | Graphics.LEFT);
				for (int i = 0; i < 2; i++)
				{
					drawSpriteFrame(g, images[8], x + bigTableNoOffset[0] + i * 7, y + bigTableNoOffset[1], 7, 10, tableDigits[i] + 1, 0);
				}
				if (seats[0] > 0)
				{
					for (int i = 0; i < seats.length; i++)
					{
						if (seats[i] > 0)
						{
							drawSpriteFrame(g, images[10], x + slotsTen[i][0], y + slotsTen[i][1], 7, 15,
									searchResults[seats[i] - 1].gender.equals("0") ? 1 : 2, 0);
						}
					}
					// The counter reads seated count, frame 11, then capacity as two digits. With
					// 3 of 8 seated it draws 3, frame 11, 0 and 8. The tens digit of the seated
					// count is drawn only when it is nonzero.
					if (seatedDigits[0] > 0)
					{
						drawSpriteFrame(g, images[9], x + seatCountOffset[0], y + seatCountOffset[1], 6, 5, seatedDigits[0] + 1, 0);
						drawSpriteFrame(g, images[9], x + seatCountOffset[0] + 6, y + seatCountOffset[1], 6, 5, seatedDigits[1] + 1, 0);
					}
					else
					{
						drawSpriteFrame(g, images[9], x + seatCountOffset[0] + 6, y + seatCountOffset[1], 6, 5, seatedDigits[1] + 1, 0);
					}
				}
				else
				{
					drawSpriteFrame(g, images[9], x + seatCountOffset[0] + 6, y + seatCountOffset[1], 6, 5, 1, 0);
				}
				drawSpriteFrame(g, images[9], x + seatCountOffset[0] + 12, y + seatCountOffset[1], 6, 5, 11, 0);
				drawSpriteFrame(g, images[9], x + seatCountOffset[0] + 18, y + seatCountOffset[1], 6, 5, countDigits[0] + 1, 0);
				drawSpriteFrame(g, images[9], x + seatCountOffset[0] + 24, y + seatCountOffset[1], 6, 5, countDigits[1] + 1, 0);
				if (playing)
				{
					g.drawImage(images[12], x + 24, y + 20, Graphics.TOP | Graphics.LEFT);
				}
				break;
			default:
				break;
			}
			if (selected + 1 == tableNo)
			{
				g.setColor(125, 0, 0);
				g.drawRect(x + 1, y + 1, 79, 48);
			}
		}
		catch (NullPointerException e)
		{
			// A null array met mid-draw drops the rest of this table and asks for another frame.
			// The seat map and player lists are cleared by several key handlers.
			repaint();
		}
	}

	/**
	 * 用数字图片画出数字文字
	 */
	private void drawNumberText(Graphics g, String text, int x, int y)
	{
		try
		{
			// Loads the digit strip on each call rather than using the images array, so it works
			// whatever image set is loaded.
			Image image = Image.createImage("/tablenumber.png");
			int length = text.length();
			for (int i = 0; i < length; i++)
			{
				// Digits '0' to '9' map to frames 1 to 10, ':' to 11, '%' to 12 and '.' to 13. Any
				// other character keeps -1, which drawSpriteFrame reports and skips. For example,
				// "10:1" uses frames 2, 1, 11 and 2.
				int frame = -1;
				switch (text.charAt(i))
				{
				case '%':
					frame = 12;
					break;
				case '.':
					frame = 13;
					break;
				case '0':
					frame = 1;
					break;
				case '1':
					frame = 2;
					break;
				case '2':
					frame = 3;
					break;
				case '3':
					frame = 4;
					break;
				case '4':
					frame = 5;
					break;
				case '5':
					frame = 6;
					break;
				case '6':
					frame = 7;
					break;
				case '7':
					frame = 8;
					break;
				case '8':
					frame = 9;
					break;
				case '9':
					frame = 10;
					break;
				case ':':
					frame = 11;
					break;
				default:
					break;
				}
				drawSpriteFrame(g, image, x + i * 7, y, 7, 10, frame, 0);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 处理网络通信结果
	 */
	private void handleNetworkResult()
	{
		String alertInfo;
		// An error left by the network or by the SMS thread is taken once and mapped to a message;
		// every branch ends on error popup 205.
		if ((alertInfo = MessageSource.getInstance().takeErrorMessage()) != null)
		{
			// The error may arrive while a Form is current, so the canvas is shown first.
			display.setCurrent(this);
			resultCode = MessageSource.getInstance().takeErrorCode();
			// A missing code or an "ERR" prefix counts as a fatal network error. The chain takes
			// the first match, so exact "LOW" is tested before the "LOW" prefix and exact "NOTLOG"
			// before the "NOT" prefix; moving the prefix tests up would change the messages those
			// codes get.
			if (resultCode == null || resultCode.startsWith("ERR"))
			{
				// EXITERR makes popup 205 disconnect and return to the main menu, or exit when the
				// error came during startup.
				this.resultCode = "EXITERR";
				this.errorMessage = "网络发生错误请重新登录!";
			}
			else if (resultCode.startsWith("EXIST"))
			{
				this.errorMessage = "注册名已存在，请重试!";
				display.setCurrent(this);
			}
			else if (resultCode.startsWith("FULL"))
			{
				this.errorMessage = "房间或桌子已满，请另选择!";
			}
			else if (resultCode.startsWith("ALREADY"))
			{
				this.errorMessage = "用户不能重复登陆!";
			}
			else if (resultCode.startsWith("TOOMANY"))
			{
				this.errorMessage = "服务器已满！";
			}
			else if (resultCode.equals("SMSERR"))
			{
				this.errorMessage = "发送短信出错！";
			}
			else if (resultCode.equals("LOW"))
			{
				this.errorMessage = "游戏积分太低,不能进入游戏!";
			}
			else if (resultCode.equals("STANDNOT"))
			{
				this.errorMessage = "游戏开始中，不能退出，请稍候...";
			}
			else if (resultCode.equals("DLERR"))
			{
				this.resultCode = "EXITERR";
				this.errorMessage = "网络发生错误请重新登录!";
			}
			else if (resultCode.equals("DLPROCESSERR1"))
			{
				// The server's own message text is shown as is.
				this.errorMessage = alertInfo;
			}
			else if (resultCode.equals("DLPROCESSERR2"))
			{
				this.errorMessage = "信息处理发生异常....";
			}
			else if (resultCode.equals("NETERR"))
			{
				this.resultCode = "EXITERR";
				this.errorMessage = "网络发生错误请重新登录!";
			}
			else if (resultCode.equals("MUSICERR"))
			{
				this.errorMessage = alertInfo;
			}
			else if (resultCode.equals("NOTLOG"))
			{
				this.resultCode = "EXITERR";
				this.errorMessage = "网络发生错误请重新登录!";
			}
			else if (resultCode.equals("RUNERR"))
			{
				this.errorMessage = "其他玩家未准备好...";
			}
			else if (resultCode.startsWith("FAIL"))
			{
				this.errorMessage = "用户名或密码错误，请检查用户名、密码是否正确。";
			}
			else if (resultCode.startsWith("NOT"))
			{
				this.errorMessage = "查找不到该选项或无查询结果!";
			}
			else if (resultCode.startsWith("LOW"))
			{
				this.errorMessage = "用户积分太低，请选择其他房间。";
			}
			else if (resultCode.startsWith("HIGH"))
			{
				this.errorMessage = "用户积分太高，请选择其他房间。";
			}
			else
			{
				this.resultCode = "EXITERR";
				this.errorMessage = "网络发生错误请重新登录!";
			}
			// changeScreen(205) records where to go back: returnScreen if this arrived during a
			// wait, the current screen otherwise.
			changeScreen(205);
		}
		String text;
		// Broadcast text is taken only while the ticker is enabled.
		if (TextPanel.getInstance().tickerEnabled && (text = MessageSource.getInstance().takeBroadcast()) != null)
		{
			TextPanel.getInstance().showTicker(text, 2, 0xFFEFFA, 0x7D0000);
		}
		// 超过3分钟没有操作则自动注销
		if (state != 0 && state != 30 && state != 10 && state != 200 && state != 8
				&& System.currentTimeMillis() - this.lastActivity > 180000L)
		{
			// Idle logout after 180000 ms (three minutes) with no key or connection event. It is
			// skipped on splash, on the register and login forms, while paused and on the main
			// menu. It logs out with event 34 toward the main menu, and resetting lastActivity
			// makes it fire once.
			this.display.setCurrent(this);
			this.stopMusic();
			this.changeScreen(125);
			this.savedScreen = this.state;
			this.targetScreen = 8;
			this.postEvent(34, null);
			lastActivity = System.currentTimeMillis();
		}
	}

	/**
	 * Each pass yields, handles errors and idle logout, then either sleeps two seconds while
	 * paused (200) or sleeps frameDelay. It then advances tick, pumps network events, enters
	 * targetScreen if asked, ages the waiting timeout and paints synchronously.
	 */
	public final void run()
	{
		// main loop: a failing frame is reported, and the next frame runs as usual
		while (running)
		{
			try
			{
				Thread.yield();
				this.handleNetworkResult();
				// While paused, event pumping and painting are skipped; only handleNetworkResult
				// runs, every two seconds.
				if (this.state == 200)
				{
					Thread.sleep(2000L);
					continue;
				}
				Thread.sleep(frameDelay);
				tick++;
				this.postEvent(-1, null); // 处理网络的事件
				// pendingSwitch is inherited and cleared here, and the move to targetScreen runs
				// on this thread.
				if (pendingSwitch)
				{
					pendingSwitch = false;
					this.changeScreen(targetScreen);
				}

				// Lowers timeoutCounter on every tenth tick and stops at -1.
				if (timeoutCounter > -1 && tick % 10 == 0)
				{
					timeoutCounter--;
				}
				this.repaint();
				// serviceRepaints makes the paint finish before the next pass.
				this.serviceRepaints();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * 按键处理：先移动选择位置，再按当前界面处理按键
	 */
	public final void keyPressed(int keyCode)
	{
		// Translates the raw code into a game action; the raw code is kept as well, because soft
		// keys and digits are matched on keyCode.
		gameAction = getGameAction(keyCode);
		this.keyCode = keyCode;
		// Snapshot taken before moving, used by the avatar picker to undo a move.
		savedRow = selectedRow;
		savedCol = selectedCol;
		// Any key resets the idle-logout timer.
		lastActivity = System.currentTimeMillis();

		switch (gameAction)
		{
		case UP:
			if (selectedRow > 0)
			{
				selectedRow--;
				break;
			}
			// UP from row 0 wraps to the last row; with rowCount 0 the row stays.
			if (rowCount > 0)
				selectedRow = (byte) (rowCount - 1);
			break;
		case LEFT:
			if (selectedCol > 0)
			{
				selectedCol--;
				break;
			}
			// LEFT from column 0 wraps to itemCount - 1.
			selectedCol = (byte) (itemCount - 1);
			break;
		case RIGHT:
			if (selectedCol < (itemCount - 1))
			{
				selectedCol++;
				break;
			}
			selectedCol = 0;
			break;
		case DOWN:
			if (selectedRow < (rowCount - 1))
			{
				selectedRow++;
				break;
			}
			selectedRow = 0;
			break;
		default:
			break;
		}

		// The screen handler sees the already moved cursor.
		handleKeyAction();
	}

	public final void keyReleased(int keyCode)
	{
		// Clears the last action so nothing reads a held key after release.
		gameAction = 0;
		this.keyCode = 0;
	}

	/**
	 * 处理各个表单界面的命令
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		// Each case matches commands[0] (confirm) and commands[1] (cancel) of the form that
		// changeScreen built for the same state.
		String account, password, nickname, message;
		int genderIndex = 0, code = 0;

		switch (state)
		{
		case 10: // 注册表单信息
			// Cancel returns to the main menu with the register row selected.
			if (command == commands[1])
			{
				this.changeScreen(8);
				this.selectedRow = 1;
				this.display.setCurrent(this);
				this.keyCode = this.gameAction = 0;
				return;
			}
			if (command == commands[0])
			{
				// The nickname must pass rule 3 and the second field rule 1 (4 to 20 letters,
				// digits or underscore). Either failure shows one alert and keeps the form.
				code |= validateInput(fields[1].getString(), 3) != 0 ? 1 : 0;
				code |= validateInput(fields[2].getString(), 1) != 0 ? 1 : 0;
				if (code != 0)
				{
					final Alert a = new Alert("格式错误", "请规范输入数据格式", null, AlertType.WARNING);
					a.setTimeout(Alert.FOREVER);
					this.display.setCurrent(a);
					return;
				}
				GameSettings ss = new GameSettings();
				ss.nickname = fields[1].getString();
				ss.account = fields[2].getString();
				// Choice 0 gives gender "0" with head "1", and choice 1 gives gender "1" with head
				// "13"; the form preselects choice 1.
				ss.gender = (choiceGroup.getSelectedIndex() == 0 ? "0" : "1");
				ss.headId = (choiceGroup.getSelectedIndex() == 0 ? "1" : "13");
				// After registration, the lobby shows screen 220 with the new account details.
				targetScreen = 220;
				postEvent(5, ss);
				// The gauge form stays current until the network result switches screens.
				Gauge g = new Gauge("正在注册中...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
				form = new Form("注册");
				form.append(g);
				this.display.setCurrent(form);
				return;
			}
			break;
		case 30: // 登录表单信息
			if (command == commands[1])
			{
				savedScreen = state;
				this.changeScreen(8);
				Display.getDisplay(midlet).setCurrent(this);
				this.selectedRow = 0;
				this.keyCode = this.gameAction = 0;
				return;
			}
			if (command == commands[0])
			{
				this.loadImages((short) 8);
				account = fields[0].getString();
				password = fields[1].getString();
				// Login proceeds only when both fields are non-empty; otherwise the command is
				// ignored and the form stays.
				if (((account.length() == 0) | (password.length() == 0)) == false)
				{
					// Announcement 120 shows while the login request (event 22) runs, with game
					// list 35 as the next screen.
					this.targetScreen = 35;
					this.changeScreen(120);
					display.setCurrent(this);
					// Changed credentials force a fresh profile fetch in changeScreen(35).
					if (!session.account.equals(account) || !session.password.equals(password))
					{
						session.account = account;
						session.password = password;
						profileLoaded = false;
					}

					profile = null;
					this.postEvent(22, "");
					return;
				}
			}
			break;
		case 41: // 修改昵称
			if (command == commands[0])
			{
				nickname = fields[1].getString();
				code = validateInput(nickname, 3);
				if (code != 0)
				{
					final Alert a = new Alert("格式错误",
							"请规范输入数据格式,昵称最多8位英文字母或4个汉字", null, AlertType.WARNING);
					a.setTimeout(Alert.FOREVER);
					this.display.setCurrent(a);
					return;
				}
				// Only the local profile changes here. changeScreen(46) copies it into the
				// session, and it reaches the server only after the save prompt.
				profile.nickname = fields[1].getString();
				this.changeScreen(46);
				Display.getDisplay(midlet).setCurrent(this);
				return;
			}
			if (command == commands[1])
			{
				this.changeScreen(46);
				Display.getDisplay(midlet).setCurrent(this);
				return;
			}
			break;
		case 43: // 修改性别
			if (command == commands[0])
			{
				genderIndex = choiceGroup.getSelectedIndex();
				profile.gender = (genderIndex == 0 ? "0" : "1");
				this.changeScreen(46);
				selectedRow = 2;
				Display.getDisplay(midlet).setCurrent(this);
				return;
			}
			if (command == commands[1])
			{
				this.changeScreen(46);
				selectedRow = 2;
				Display.getDisplay(midlet).setCurrent(this);
				return;
			}
			break;
		case 44: // 修改生日
			if (command == commands[0])
			{
				String birthday = fields[1].getString();
				// The NUMERIC field is limited to 8 characters, so length 8 is a full date.
				if (birthday.length() < 8)
				{
					final Alert a = new Alert("格式错误", "请规范输入数据格式,生日要输入8位数字,如19000101", null,
							AlertType.WARNING);
					a.setTimeout(Alert.FOREVER);
					this.display.setCurrent(a);
					return;
				}
				// Formats as year-month-day, for example 19900115 becomes 1990-01-15.
				birthday = new StringBuffer(String.valueOf(birthday.substring(0, 4))).append("-")
						.append(birthday.substring(4, 6)).append("-").append(birthday.substring(6))
						.toString();
				profile.birthday = birthday;
				this.changeScreen(46);
				selectedRow = 3;
				Display.getDisplay(midlet).setCurrent(this);
				return;
			}
			if (command == commands[1])
			{
				this.changeScreen(46);
				selectedRow = 3;
				Display.getDisplay(midlet).setCurrent(this);
				return;
			}
			break;
		case 45: // 修改密码
			if (command == commands[0])
			{
				password = fields[0].getString();
				// Rule 2: non-empty, with no space, '|', '/' or '&'.
				code = validateInput(password, 2);
				if (code != 0)
				{
					final Alert a = new Alert("格式错误",
							"请规范输入数据格式,密码的字符数量要在大于3小于20", null, AlertType.WARNING);
					a.setTimeout(Alert.FOREVER);
					this.display.setCurrent(a);
					return;
				}
				// Kept as newPassword; session.password changes only when the save prompt is
				// confirmed.
				profile.newPassword = fields[0].getString();
				this.changeScreen(46);
				selectedRow = 4;
				Display.getDisplay(midlet).setCurrent(this);
				return;
			}
			if (command == commands[1])
			{
				this.changeScreen(46);
				selectedRow = 4;
				Display.getDisplay(midlet).setCurrent(this);
				return;
			}
			break;
		case 50: // 搜索玩家
			if (command == commands[0])
			{
				this.changeScreen(125);
				targetScreen = 55;

				// Choice 0 searches by phone number (event 33), and choice 1 by nickname (event
				// 59).
				if (choiceGroup.getSelectedIndex() == 0)
					postEvent(33, fields[0].getString());
				else
					postEvent(59, fields[0].getString());
				Display.getDisplay(midlet).setCurrent(this);
				return;
			}
			if (command == commands[1])
			{
				this.changeScreen(40);
				selectedRow = 1;
				Display.getDisplay(midlet).setCurrent(this);
				return;
			}
			break;
		case 90: // 发送客服信息
			// Only cancel is handled on this form.
			if (command != commands[0] && command == commands[1])
			{
				this.changeScreen(75);
				selectedRow = 3;
				display.setCurrent(this);
				return;
			}
			break;
		case 210: // 发送超级喇叭信息
			if (command == commands[0])
			{
				message = fields[0].getString();
				// An empty message is ignored and the form stays.
				if (message.length() > 0)
				{
					this.changeScreen(125);
					// After sending, returns to the screen that opened the form.
					targetScreen = savedScreen;
					postEvent(48, message);
					display.setCurrent(this);
					return;
				}
				break;
			}
			if (command == commands[1])
			{
				this.changeScreen(savedScreen);
				display.setCurrent(this);
				return;
			}
			break;
		case 213: // 发送游戏内喇叭信息
			if (command == commands[0])
			{
				message = fields[0].getString();
				if (message.length() > 0)
				{
					this.changeScreen(125);
					targetScreen = savedScreen;
					postEvent(53, message);
					display.setCurrent(this);
					return;
				}
				break;
			}
			if (command == commands[1])
			{
				this.changeScreen(savedScreen);
				display.setCurrent(this);
				return;
			}
			break;
		case 214: // 发送房间内喇叭信息
			if (command == commands[0])
			{
				message = fields[0].getString();
				if (message.length() > 0)
				{
					this.changeScreen(125);
					// Both send and cancel end on request 107, so the seat screen is rebuilt from
					// fresh table data.
					targetScreen = 107;
					this.postEvent(58, message);
					display.setCurrent(this);
					return;
				}
				break;
			}
			if (command == commands[1])
			{
				this.changeScreen(125);
				targetScreen = 107;
				postEvent(30, "");
				display.setCurrent(this);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 按当前界面处理按键
	 */
	private void handleKeyAction()
	{
		// Acts on the cursor that keyPressed has already moved. -22, -21 and -20 are handled
		// through keyCode because they give no game action.
		switch (state)
		{
		case 8: // 主菜单
			// Keys wait until the slide-in has finished.
			if (this.introFrames < 1)
			{
				switch (gameAction)
				{
				case UP:
					// Sets the flip code drawn by drawMainMenu. -2 marks a wrap to the last row
					// and 1 a normal step up.
					if (selectedRow == (rowCount - 1))
						scrollOffset = -2;
					else
						scrollOffset = 1;
					return;
				case DOWN:
					if (selectedRow == 0)
						scrollOffset = 2;
					else
						scrollOffset = -1;
					return;
				case FIRE:
					// rowCount is 3, so only rows 0 to 2 occur. Login and register first go
					// through transfer screen 5, so the connection and version check complete
					// before the form appears.
					switch (selectedRow % 6)
					{
					case 0: // 登录
						this.targetScreen = 30;
						this.changeScreen(5);
						break;
					case 1: // 注册
						this.targetScreen = 10;
						this.changeScreen(5);
						break;
					case 2:
						this.exitApp(false);
						break;
					case 3: // 社区帮助
						this.changeScreen(20);
						break;
					case 4: // 客服信息
						this.changeScreen(25);
						break;
					case 5:
						this.exitApp(false);
						return;
					default:
						return;
					}
					return;
				default:
					break;
				}
				return;
			}
			break;
		case 10: // 注册表单
			return;
		case 15: // 游戏设置
			switch (gameAction)
			{
			case UP:
			case DOWN:
			case FIRE:
				return;
			case LEFT:
			case RIGHT:
				// LEFT or RIGHT toggles the setting of the selected row.
				if (selectedRow == 0)
				{
					PlayerRegistry.current().musicOn = !PlayerRegistry.current().musicOn;
					return;
				}
				PlayerRegistry.current().soundOn = !PlayerRegistry.current().soundOn;
				return;
			default:
				switch (keyCode)
				{
				case -22:
					// Returns to the screen that opened settings, with the cursor back on the
					// settings row (row 2 in both menus).
					if (savedScreen == 8)
					{
						this.changeScreen(8);
						selectedRow = 2;
						return;
					}
					if (savedScreen == 75)
					{
						// Starts or stops music according to the possibly changed setting.
						setMusicPlaying(true);
						this.changeScreen(75);
						this.selectedRow = 2;
					}
					break;
				default:
					break;
				}
				return;
			}
		case 20: // 社区帮助
			switch (gameAction)
			{
			case UP:
				TextPanel.getInstance().scrollUp();
				return;
			case LEFT:
			case RIGHT:
			case FIRE:
				return;
			case DOWN:
				TextPanel.getInstance().scrollDown();
				return;
			default:
				switch (keyCode)
				{
				case -22:
					this.savedScreen = this.state;
					this.changeScreen(8);
					this.selectedRow = 3;
					break;
				default:
					break;
				}
				return;
			}
		case 25: // 客服信息
			switch (gameAction)
			{
			case UP:
			case LEFT:
			case RIGHT:
			case DOWN:
			case FIRE:
				return;
			default:
				switch (keyCode)
				{
				case -22:
					this.savedScreen = this.state;
					this.changeScreen(8);
					this.selectedRow = 4;
					break;
				default:
					break;
				}
				return;
			}
		case 30: // 登录表单
			return;
		case 35: // 游戏列表
			switch (gameAction)
			{
			case UP:
			case LEFT:
			case RIGHT:
			case DOWN:
				return;
			case FIRE:
				// A supported game launches directly. An unsupported one goes to download screen
				// 98 inside openChannel, which returns false.
				this.selectedServer = selectedRow;
				if (openChannel(servers[selectedRow][0]))
				{
					this.changeScreen(125);
					// Builds "CQ,SM,CN" by prefixing every code with a comma and dropping the
					// first comma.
					String channels = "";
					for (int i = 0; i < channelTypes.length; i++)
					{
						channels += ("," + channelTypes[i]);
					}
					targetScreen = 97;
					postEvent(75, channels.substring(1));
					return;
				}
				break;
			default:
				switch (keyCode)
				{
				case -22:
					// Back logs out with event 34 and returns to the main menu.
					this.changeScreen(125);
					this.savedScreen = this.state;
					this.targetScreen = 8;
					this.postEvent(34, "");
					break;
				case -21: // 进入弹出菜单
					// Remembers the list row so the popup's enter action still knows which game
					// was under the cursor.
					this.savedRow = this.selectedRow;
					this.changeScreen(36);
					return;
				default:
					break;
				}
				return;
			}
			break;
		case 36: // 弹出菜单
			switch (gameAction)
			{
			case UP:
			case LEFT:
			case RIGHT:
			case DOWN:
				return;
			default:
				switch (keyCode)
				{
				case -22: // 关闭菜单
					// Closing the popup on the seat screen re-requests table data instead of
					// returning directly.
					switch (previousScreen)
					{
					case 108:
						this.changeScreen(125);
						targetScreen = 108;
						postEvent(32, "");
						searchResults = null;
						break;
					case 109:
						this.changeScreen(previousScreen);
						break;
					default:
						this.changeScreen(previousScreen);
						break;
					}
					// The cursor is restored for whichever screen was reopened.
					this.selectedRow = prevRow;
					this.selectedCol = prevCol;
					return;
				case -21:
				case -20: // 确认菜单项
					switch (previousScreen)
					{
					case 35: // 游戏列表
						switch (selectedRow)
						{
						case 0:
							// prevRow is the game-list row under the popup; the popup's own
							// selectedRow is the menu item.
							this.selectedServer = prevRow;
							if (openChannel(servers[prevRow][0]))
							{
								this.changeScreen(125);
								String channels = "";
								for (int j = 0; j < channelTypes.length; j++)
								{
									channels = (channels + ("," + channelTypes[j]));
								}
								// Through the popup, the next screen is mode menu 100 rather than
								// help screen 97, which FIRE on the list leads to.
								targetScreen = 100;
								postEvent(75, channels.substring(1));
							}
							return;
						case 1: // 发送超级喇叭信息
							savedScreen = previousScreen;
							changeScreen(210);
							return;
						case 2:
							this.exitGame();
							return;
						default:
							return;
						}
					case 40:
					case 75:
						switch (selectedRow)
						{
						case 0: // 发送超级喇叭信息
							savedScreen = previousScreen;
							changeScreen(210);
							return;
						case 1:
							this.exitGame();
							return;
						default:
							return;
						}
					case 105: // 房间列表
						switch (selectedRow)
						{
						case 0:
						{
							// 校验游戏点数是否满足房间要求
							long points = TextCodec.toLong(lookupScore(RoomService.currentChannel()));
							// Fields 5 and 6 of the room row are the score bounds: equal values
							// mean only a minimum, different values a range. With 100/100, 50
							// points is rejected; with 100/500, both 50 and 600 are rejected.
							if (selectedRoom[5].equals(selectedRoom[6])
									&& points < TextCodec.toLong(selectedRoom[5]))
							{
								System.out.println("游戏点数小于" + selectedRoom[5]);
								errorMessage = "对不起！你的游戏点数必须大于" + selectedRoom[5]
										+ "才能进入此房间！请换个房间进入。";
								changeScreen(205);
								return;
							}
							if ((!selectedRoom[5].equals(selectedRoom[6])
									&& points < TextCodec.toLong(selectedRoom[5]))
									| (!selectedRoom[5].equals(selectedRoom[6])
											&& points > TextCodec.toLong(selectedRoom[6])))
							{
								errorMessage = "对不起！你的游戏点数必须大于" + selectedRoom[5] + "并小于"
										+ selectedRoom[6] + "才能进入此房间！请换个房间进入。";
								changeScreen(205);
								return;
							}
							changeScreen(125);
							targetScreen = 107;
							postEvent(30, "");
							return;
						}
						case 1: // 发送游戏内喇叭信息
							savedScreen = previousScreen;
							changeScreen(213);
							return;
						case 2:
							changeScreen(125);
							servers = null;
							changeScreen(35);
							return;
						default:
							return;
						}
					case 108: // 选桌
						switch (selectedRow)
						{
						case 0:
							this.savedScreen = 108;
							changeScreen(125);
							targetScreen = 109;
							searchResults = null;
							roomPlayers = null;
							this.selectedCol = 0;
							this.selectedRow = 0;
							this.rowCount = 0;
							this.itemCount = 0;
							postEvent(44, "");
							return;
						case 1:
						{
							String channels = "";
							for (int j = 0; j < channelTypes.length; j++)
							{
								channels = (channels + ("," + channelTypes[j]));
							}
							changeScreen(125);
							targetScreen = 105;
							postEvent(75, channels.substring(1));
							return;
						}
						case 2: // 发送房间内喇叭信息
							this.savedScreen = previousScreen;
							changeScreen(214);
							return;
						case 3:
							changeScreen(125);
							servers = null;
							changeScreen(35);
							return;
						default:
							return;
						}
					case 109: // 等待开始
						switch (selectedRow)
						{
						case 0:
							this.changeScreen(77);
							return;
						case 1:
							changeScreen(125);
							servers = null;
							targetScreen = 35;
							postEvent(46, "");
							return;
						default:
							return;
						}
					default:
						return;
					}
				default:
					break;
				}
				return;
			}
		case 40: // 大厅功能菜单
			switch (gameAction)
			{
			case UP:
			case LEFT:
			case RIGHT:
			case DOWN:
				return;
			case FIRE:
				switch (selectedRow)
				{
				case 0: // 个人信息
					changeScreen(125);
					targetScreen = 46;
					postEvent(65, PlayerRegistry.current().account);
					// Marks a freshly fetched profile, so leaving 46 without edits skips the save
					// prompt.
					this.multiPage = true;
					return;
				case 1: // 搜索玩家
					changeScreen(50);
					return;
				case 2: // 帐户备份
					this.savedScreen = state;
					changeScreen(220);
					return;
				case 3: // 积分兑换
				{
					this.changeScreen(125);
					String channels = "";
					for (int j = 0; j < channelTypes.length; j++)
					{
						channels = channels + ("," + channelTypes[j]);
					}
					targetScreen = 118;
					// Starts the exchange on the first channel and clears any old payment result
					// before event 90 fetches fresh points.
					scoreIndex = 0;
					lastResult = null;
					postEvent(75, channels.substring(1));
					postEvent(90, channelTypes[1]);
					break;
				}
				default:
					break;
				}
				return;
			default:
				switch (keyCode)
				{
				case -22:
					this.changeScreen(125);
					this.savedScreen = this.state;
					this.targetScreen = 8;
					this.postEvent(34, "");
					break;
				case -21: // 进入弹出菜单
					this.changeScreen(36);
					return;
				default:
					break;
				}
				return;
			}
		case 41: // 修改昵称表单
			return;
		case 42: // 头像选择
			switch (gameAction)
			{
			case UP:
			case LEFT:
			case RIGHT:
			case DOWN:
			case FIRE:
				return;
			default:
				switch (keyCode)
				{
				case -22:
					// The head index is row * 4 + column, stored zero-based.
					profile.headId = String.valueOf(selectedRow * 4 + selectedCol);
					changeScreen(46);
					break;
				default:
					break;
				}
				return;
			}
		case 43: // 修改性别表单
		case 44: // 修改生日表单
		case 45: // 修改密码表单
			return;
		case 46: // 个人信息
			switch (gameAction)
			{
			case UP:
			case LEFT:
			case RIGHT:
			case DOWN:
			case FIRE:
				return;
			default:
				switch (keyCode)
				{
				case -22:
					// A save prompt only appears after an edit form has been opened.
					if (!multiPage)
					{
						this.savedScreen = state;
						this.targetScreen = 40;
						changeScreen(121);
						return;
					}
					this.changeScreen(40);
					return;
				case -21:
					// Opening any edit form marks the profile as changed.
					multiPage = false;
					switch (selectedRow)
					{
					case 0:
						changeScreen(41);
						return;
					case 1:
						changeScreen(42);
						return;
					case 2:
						changeScreen(43);
						return;
					case 3:
						changeScreen(44);
						return;
					case 4:
						changeScreen(45);
						return;
					default:
						return;
					}
				default:
					break;
				}
				return;
			}
		case 50: // 搜索玩家表单
			return;
		case 55: // 搜索结果
			// A full page of five results may have more. RIGHT that wraps the column to 0 fetches
			// the next page with the same search text.
			if (searchResults != null && searchResults.length == 5)
			{
				switch (gameAction)
				{
				case RIGHT:
					// 翻到下一页结果
					if (selectedCol == 0)
					{
						this.changeScreen(125);
						this.targetScreen = 55;
						this.postEvent(59, fields[0].getString());
					}
					break;
				default:
					break;
				}
			}
			switch (gameAction)
			{
			case UP:
			case LEFT:
			case RIGHT:
			case DOWN:
			case FIRE:
				return;
			default:
				switch (keyCode)
				{
				case -22:
					profile = null;
					searchResults = null;
					this.changeScreen(40);
					this.selectedRow = 1;
					break;
				default:
					break;
				}
				return;
			}
		case 60: // 好友信息页
			switch (gameAction)
			{
			case UP:
			case DOWN:
			case FIRE:
				return;
			case LEFT:
			case RIGHT:
				// With no inbox loaded, either tab key first fetches it (event 70) and then shows
				// the mailbox.
				if (inbox == null)
				{
					// 如果为空就获取信息
					changeScreen(125);
					targetScreen = 65;
					postEvent(70, "");
					return;
				}
				switch (selectedCol)
				{
				case 0:
					this.changeScreen(60);
					return;
				case 1:
					changeScreen(65);
					break;
				default:
					break;
				}
				return;
			default:
				switch (keyCode)
				{
				case -22:
					inbox = null;
					changeScreen(40);
					break;
				default:
					break;
				}
				return;
			}
		case 65: // 我的信箱
			switch (gameAction)
			{
			case UP:
			case DOWN:
				System.out.println("当前选择行=" + selectedRow);
				return;
			case LEFT:
			case RIGHT:
				switch (selectedCol)
				{
				case 0:
					this.changeScreen(60);
					return;
				case 1:
					changeScreen(65);
					break;
				default:
					break;
				}
				return;
			case FIRE:
				// FIRE opens a message only when the inbox has rows.
				if (inbox.length > 0)
				{
					System.out.println("显示信息内容");
					changeScreen(70);
					return;
				}
				break;
			default:
				switch (keyCode)
				{
				case -22:
					inbox = null;
					changeScreen(40);
					break;
				default:
					break;
				}
				return;
			}
			break;
		case 70: // 信息内容
			switch (gameAction)
			{
			case UP:
				TextPanel.getInstance().scrollUp();
				return;
			case LEFT:
			case RIGHT:
			case FIRE:
				return;
			case DOWN:
				TextPanel.getInstance().scrollDown();
				return;
			default:
				if (keyCode == -22)
				{
					changeScreen(65);
					return;
				}
				break;
			}
			break;
		case 75: // 玩游戏菜单
			switch (gameAction)
			{
			case UP:
			case LEFT:
			case RIGHT:
			case DOWN:
				return;
			case FIRE:
				switch (selectedRow)
				{
				case 0:
					this.changeScreen(80);
					return;
				case 1:
					this.changeScreen(85);
					return;
				case 2: // 游戏设置
					this.savedScreen = state;
					this.changeScreen(15);
					return;
				case 3:
					this.changeScreen(90);
					return;
				case 4:
					this.changeScreen(95);
					return;
				case 5: // 重新登录
					this.changeScreen(125);
					this.targetScreen = 30;
					this.postEvent(34, "");
					this.servers = null;
					break;
				default:
					break;
				}
				return;
			default:
				switch (keyCode)
				{
				case -22:
					this.changeScreen(125);
					this.savedScreen = this.state;
					this.targetScreen = 8;
					this.postEvent(34, "");
					break;
				case -21: // 进入弹出菜单
					this.changeScreen(36);
					return;
				default:
					break;
				}
				return;
			}
		case 77: // 玩游戏帮助
			switch (gameAction)
			{
			case UP:
				TextPanel.getInstance().scrollUp();
				return;
			case LEFT:
			case RIGHT:
			case FIRE:
				return;
			case DOWN:
				TextPanel.getInstance().scrollDown();
				return;
			default:
				switch (keyCode)
				{
				case -22:
					this.changeScreen(109);
					break;
				default:
					break;
				}
				return;
			}
		case 80: // 基本操作
		case 85: // 聊天交友
		case 95: // 奖励计划
			switch (gameAction)
			{
			case UP:
				TextPanel.getInstance().scrollUp();
				return;
			case LEFT:
			case RIGHT:
			case FIRE:
				return;
			case DOWN:
				TextPanel.getInstance().scrollDown();
				return;
			default:
				switch (keyCode)
				{
				case -22:
					this.changeScreen(75);
					break;
				default:
					break;
				}
				return;
			}
		case 90: // 客服信息表单
			return;
		case 97: // 游戏帮助说明
			switch (gameAction)
			{
			case UP:
				TextPanel.getInstance().scrollUp();
				return;
			case LEFT:
			case RIGHT:
			case FIRE:
				return;
			case DOWN:
				TextPanel.getInstance().scrollDown();
				return;
			default:
				switch (keyCode)
				{
				case -22:
					this.changeScreen(100);
					return;
				case -21:
					// 重新更新游戏列表
					this.changeScreen(125);
					this.servers = null;
					this.changeScreen(35);
					break;
				default:
					break;
				}
				return;
			}
		case 98: // 游戏下载
			switch (gameAction)
			{
			case UP:
				TextPanel.getInstance().scrollUp();
				return;
			case LEFT:
			case RIGHT:
			case FIRE:
				return;
			case DOWN:
				TextPanel.getInstance().scrollDown();
				return;
			default:
				switch (keyCode)
				{
				case -22:
					if (!servers[selectedServer][3].equals("NULL"))
					{
						try
						{
							midlet.platformRequest(servers[selectedServer][3]);
						}
						catch (ConnectionNotFoundException e)
						{
							e.printStackTrace();
						}
						this.changeScreen(35);
						return;
					}
					break;
				case -21:
					// 重新更新游戏列表
					this.changeScreen(125);
					this.servers = null;
					this.changeScreen(35);
					break;
				default:
					break;
				}
				break;
			}
			break;
		case 100: // 游戏模式
			switch (gameAction)
			{
			case UP:
			case LEFT:
			case RIGHT:
			case DOWN:
				return;
			case FIRE:
				switch (selectedRow)
				{
				case 0: // 自动分配
					savedScreen = state;
					changeScreen(125);
					searchResults = null;
					roomPlayers = null;
					this.targetScreen = 109;
					this.multiPage = false;
					selectedCol = 0;
					selectedRow = 0;
					this.rowCount = 0;
					this.itemCount = 0;
					this.postEvent(43, "");
					return;
				case 1: // 房间列表
					this.changeScreen(125);
					targetScreen = 105;
					postEvent(28, "");
					break;
				default:
					break;
				}
				return;
			default:
				switch (keyCode)
				{
				case -22:
					this.changeScreen(125);
					this.servers = null;
					this.changeScreen(35);
					break;
				case -21:
				case -20:
					switch (selectedRow)
					{
					case 0:
						savedScreen = state;
						changeScreen(125);
						roomPlayers = null;
						searchResults = null;
						this.targetScreen = 109;
						this.multiPage = false;
						selectedCol = 0;
						selectedRow = 0;
						this.rowCount = 0;
						this.itemCount = 0;
						this.postEvent(43, "");
						return;
					case 1:
						this.changeScreen(125);
						targetScreen = 105;
						postEvent(28, "");
						break;
					default:
						break;
					}
					return;
				default:
					break;
				}
				return;
			}
		case 105: // 房间列表
			// Keeps the cursor inside the five-row window by moving scrollOffset one step. With
			// eight rooms and scrollOffset 3, DOWN to row 5 sets scrollOffset to 4.
			if (this.selectedRow - scrollOffset > 1)
				scrollOffset++;
			else if (this.scrollOffset - this.selectedRow > 3)
				scrollOffset--;

			// Catches a wrap that one step could not absorb. With eight rooms, DOWN on row 7 wraps
			// to 0 and scrollOffset goes from 6 to 5; this branch then puts the cursor back on row
			// 7 with scrollOffset 6. UP on row 0 likewise ends back on row 0 with scrollOffset 3.
			if (scrollOffset - selectedRow > 3)
			{
				selectedRow = (byte) (rowCount - 1);
				this.scrollOffset = selectedRow - 1;
			}
			else if (this.selectedRow - scrollOffset > 1)
			{
				this.selectedRow = 0;
				this.scrollOffset = 3;
			}
			// The room under the cursor stays current for the popup's enter action and for the
			// seat screen.
			this.selectedRoom = rooms[selectedRow];
			switch (gameAction)
			{
			case UP:
			case LEFT:
			case RIGHT:
			case DOWN:
				return;
			case FIRE:
			{
				// 校验游戏点数是否满足房间要求
				long points = TextCodec.toLong(lookupScore(RoomService.currentChannel()));
				if (selectedRoom[5].equals(selectedRoom[6])
						&& points < TextCodec.toLong(selectedRoom[5]))
				{
					System.out.println("游戏点数小于" + selectedRoom[5]);
					errorMessage = "对不起！你的游戏点数必须大于" + selectedRoom[5] + "才能进入此房间！请换个房间进入。";
					// Clearing resultCode keeps popup 205 from treating this as a fatal error.
					resultCode = null;
					changeScreen(205);
					return;
				}
				if ((!selectedRoom[5].equals(selectedRoom[6])
						&& points < TextCodec.toLong(selectedRoom[5]))
						| (!selectedRoom[5].equals(selectedRoom[6])
								&& points > TextCodec.toLong(selectedRoom[6])))
				{
					errorMessage = "对不起！你的游戏点数必须大于" + selectedRoom[5] + "并小于"
							+ selectedRoom[6] + "才能进入此房间！请换个房间进入。";
					resultCode = null;
					changeScreen(205);
					return;
				}
				this.changeScreen(125);
				targetScreen = 107;
				postEvent(30, "");
				return;
			}
			default:
				switch (keyCode)
				{
				case -22:
					this.selectedRoom = null;
					changeScreen(100);
					break;
				case -21:
					this.changeScreen(36);
					return;
				default:
					break;
				}
				return;
			}
		case 107: // 等待房间数据
			return;
		case 108: // 选桌
			switch (gameAction)
			{
			case UP:
			case LEFT:
				// keyPressed has already moved UP and DOWN one row, so those keys step two tables
				// (one grid row of the two-column layout), while LEFT and RIGHT step one.
				selectedRow--;
				if (selectedRow < 0)
					selectedRow = (byte) (rowCount - 1);
				// session.tableId follows the cursor, so the sit request targets this table.
				selectedTable = tables[selectedRow];
				this.session.tableId = selectedTable[0];
				return;
			case RIGHT:
			case DOWN:
				selectedRow++;
				if (selectedRow > rowCount - 1)
					selectedRow = 0;
				selectedTable = tables[selectedRow];
				this.session.tableId = selectedTable[0];
				return;
			default:
				switch (keyCode)
				{
				case -22:
				case -20:
				{
					// 桌子未在游戏中且未坐满才能入座
					boolean isFree = ((seatMap[selectedRow][0] > 0) ? !searchResults[seatMap[selectedRow][0] - 1].playing
							: true);
					int seated = 0;
					for (int i = 0; i < seatMap[selectedRow].length; i++)
					{
						if (seatMap[selectedRow][i] > 0)
						{
							seated++;
						}
					}
					// A table can be joined only when it is not playing and fewer players are
					// seated than the room's seat count (field 3).
					if (isFree && seated < Integer.parseInt(selectedRoom[3]))
					{
						savedScreen = state;
						changeScreen(125);
						targetScreen = 109;
						roomPlayers = null;
						multiPage = false;
						postEvent(42, "");
						selectedCol = 0;
						selectedRow = 0;
					}
					break;
				}
				case -21:
					this.stopMusic();
					this.changeScreen(36);
					return;
				default:
					break;
				}
				return;
			}
		case 109: // 等待开始
			switch (gameAction)
			{
			case UP:
			case DOWN:
				// keyPressed toggled selectedRow between the two grid rows, and this moves the
				// column by five to match. With 8 players and column 2, DOWN gives row 1 and
				// column 7.
				if (selectedRow == 0 && selectedCol % 10 - 5 > -1)
				{
					selectedCol -= 5;
				}
				if (selectedRow == 1 && itemCount - selectedCol > 4)
				{
					selectedCol += 5;
					return;
				}
				break;
			case LEFT:
			case RIGHT:
				return;
			case FIRE:
				// Only the player allowed to start (multiPage) sends the start request, event 38.
				if (multiPage)
				{
					this.targetScreen = 125;
					changeScreen(125);
					postEvent(38, ""); // 开始游戏
					return;
				}
				break;
			default:
				switch (keyCode)
				{
				case -22:
					// Leaving the table goes back the way the player came: from auto-assign (100)
					// to the mode menu, or from the table list (108) back through request 107.
					switch (savedScreen)
					{
					case 100:
						changeScreen(125);
						this.targetScreen = 100;
						this.postEvent(46, "");
						stopMusic();
						break;
					case 108:
						changeScreen(125);
						targetScreen = 107;
						postEvent(46, "");
						return;
					default:
						break;
					}
					return;
				case -21:
					this.changeScreen(36);
					stopMusic();
					break;
				default:
					break;
				}
				return;
			}
			break;
		case 118: // 积分兑换
			switch (gameAction)
			{
			case UP:
			case DOWN:
				break;
			case LEFT:
			case RIGHT:
				// Changing channel refetches its points with event 90, going through the waiting
				// screen back to 118.
				this.savedScreen = this.state;
				this.targetScreen = 118;
				changeScreen(125);
				postEvent(90, channelTypes[selectedCol + 1]);
				break;
			case FIRE:
				// channel is set to the exchange's channel before the payment request that
				// follows.
				channel = channelTypes[selectedCol + 1];
				switch (selectedRow)
				{
				case 0: // 短信支付
					changeScreen(119);
					break;
				case 1: // 在线支付
					changeScreen(130);
					break;
				default:
					break;
				}
				break;
			default:
				switch (keyCode)
				{
				case -22:
					changeScreen(40);
					selectedRow = 3;
					break;
				default:
					break;
				}
				break;
			}
			// Remembers the column across the waiting screen.
			scoreIndex = selectedCol;
			return;
		case 119: // 输入短信支付金额
			// Digits are appended only while fewer than nine exist, so the amount stays at most
			// 999999999, and a 0 is never appended to an empty amount.
			if (new String(new StringBuffer(String.valueOf(amount)).toString()).length() < 9)
			{
				switch (keyCode)
				{
				case KEY_NUM0:
					if (amount > 0)
						amount *= 10;
					break;
				case KEY_NUM1:
					amount = amount * 10 + 1;
					break;
				case KEY_NUM2:
					amount = amount * 10 + 2;
					break;
				case KEY_NUM3:
					amount = amount * 10 + 3;
					break;
				case KEY_NUM4:
					amount = amount * 10 + 4;
					break;
				case KEY_NUM5:
					amount = amount * 10 + 5;
					break;
				case KEY_NUM6:
					amount = amount * 10 + 6;
					break;
				case KEY_NUM7:
					amount = amount * 10 + 7;
					break;
				case KEY_NUM8:
					amount = amount * 10 + 8;
					break;
				case KEY_NUM9:
					amount = amount * 10 + 9;
					break;
				default:
					break;
				}
			}
			switch (keyCode)
			{
			case -22:
				lastResult = null;
				changeScreen(118);
				return;
			case -21:
				// The product is computed in long because 999999999 * 1000 would overflow an int.
				// For example, amount 5 needs more than 5000 channel points.
				if (amount > 0 && (long) amount * 1000 < TextCodec.toLong(scores[scoreIndex + 2]))
				{
					lastResult = null;
					this.targetScreen = 118;
					changeScreen(125);
					postEvent(80, new StringBuffer(String.valueOf(amount)).toString());
					return;
				}
				break;
			// Integer division drops the last digit; at 0 it stays 0.
			case -3: // 删除最后一位
				amount /= 10;
				break;
			default:
				break;
			}
			return;
		case 120: // 公告信息
			return;
		case 121: // 保存修改确认
			switch (savedScreen)
			{
			case 46:
				switch (gameAction)
				{
				case UP:
				case LEFT:
				case RIGHT:
				case DOWN:
				case FIRE:
					return;
				default:
					// -22 and -20 both confirm the choice: row 0 saves and row 1 discards.
					if ((keyCode == -22) | (keyCode == -20))
					{
						if (selectedRow == 0)
						{
							// Profile edits are copied into the session and sent with event 18,
							// and PlayerRegistry.update records them as well.
							this.changeScreen(125);
							// 把修改写回会话信息
							session.nickname = profile.nickname;
							session.headId = profile.headId;
							session.gender = profile.gender;
							session.birthday = profile.birthday;
							if (profile.newPassword != null)
								session.password = profile.newPassword;
							session.region = profile.region;
							session.score = profile.score;
							this.postEvent(18, session);
							PlayerRegistry.update(session);
							return;
						}
						// Discard goes to targetScreen, which screen 46 set to 40.
						this.changeScreen(targetScreen);
					}
					return;
				}
			default:
				break;
			}
			return;
		case 125: // 等待
			return;
		case 130: // 输入在线支付金额
			if (new String(new StringBuffer(String.valueOf(amount)).toString()).length() < 9)
			{
				switch (keyCode)
				{
				case KEY_NUM0:
					if (amount > 0)
						amount *= 10;
					break;
				case KEY_NUM1:
					amount = amount * 10 + 1;
					break;
				case KEY_NUM2:
					amount = amount * 10 + 2;
					break;
				case KEY_NUM3:
					amount = amount * 10 + 3;
					break;
				case KEY_NUM4:
					amount = amount * 10 + 4;
					break;
				case KEY_NUM5:
					amount = amount * 10 + 5;
					break;
				case KEY_NUM6:
					amount = amount * 10 + 6;
					break;
				case KEY_NUM7:
					amount = amount * 10 + 7;
					break;
				case KEY_NUM8:
					amount = amount * 10 + 8;
					break;
				case KEY_NUM9:
					amount = amount * 10 + 9;
					break;
				default:
					break;
				}
			}
			switch (keyCode)
			{
			case -22:
				lastResult = null;
				changeScreen(118);
				return;
			case -21:
				// The same limit, checked against the game score in scores[0].
				if (amount > 0 && (long) amount * 1000 < TextCodec.toLong(scores[0]))
				{
					lastResult = null;
					this.targetScreen = 118;
					changeScreen(125);
					postEvent(85, new StringBuffer(String.valueOf(amount)).toString());
					return;
				}
				break;
			case -3: // 删除最后一位
				amount /= 10;
				break;
			default:
				break;
			}
			return;
		case 200:
			return;
		case 205: // 错误提示
			// Errors raised while announcement 120 was current, during a login attempt, return to
			// the login form.
			if (savedScreen != 120)
			{
				// Fatal errors exit during startup (savedScreen 0); otherwise they stop music,
				// disconnect and restart from the main menu.
				if (resultCode != null && resultCode.equals("EXITERR"))
				{
					if (savedScreen == 0)
					{
						exitApp(false);
						return;
					}
					this.stopMusic();
					connector.disconnect();
					this.display.setCurrent(this);
					this.changeScreen(8);
					return;
				}
				// Other errors return to the screen they came from, with special handling for the
				// popup, table list, player grid and waiting screen.
				switch (savedScreen)
				{
				case 0:
					exitApp(false);
					return;
				case 36:
					changeScreen(previousScreen);
					return;
				case 108:
					changeScreen(107);
					return;
				case 109:
					targetScreen = 109;
					changeScreen(109);
					break;
				case 125:
					break;
				default:
					changeScreen(savedScreen);
					return;
				}
				// Reached by 109 and 125, which end on the screen that was active before the last
				// wait.
				changeScreen(returnScreen);
				return;
			}
			changeScreen(30);
			return;
		case 220: // 注册成功/帐户备份
			switch (gameAction)
			{
			case UP:
				TextPanel.getInstance().scrollUp();
				return;
			case LEFT:
			case RIGHT:
			case FIRE:
				return;
			case DOWN:
				TextPanel.getInstance().scrollDown();
				return;
			default:
				switch (keyCode)
				{
				case -22:
					// From the hall menu the player is already logged in, so back simply returns
					// there. After registration, back logs in (event 22) and heads for the game
					// list.
					if (savedScreen == 40)
					{
						changeScreen(40);
						selectedRow = 2;
						return;
					}
					changeScreen(125);
					targetScreen = 35;
					profile = null;
					postEvent(22, "");
					break;
				case -21: // 短信备份
					changeScreen(125);
					// Sends the account by SMS to serviceNumber on a background thread, then
					// continues as the back key does.
					sendSms(serviceNumber, session.account);
					if (savedScreen == 40) // 从大厅功能菜单进入时已登录
					{
						changeScreen(40);
						selectedRow = 2;
						return;
					}
					targetScreen = 35;
					profile = null;
					postEvent(22, "");
					return;
				default:
					break;
				}
				return;
			}
		case 230: // 游戏升级
			switch (gameAction)
			{
			case UP:
				TextPanel.getInstance().scrollUp();
				return;
			case LEFT:
			case RIGHT:
			case FIRE:
				return;
			case DOWN:
				TextPanel.getInstance().scrollDown();
				return;
			default:
				switch (keyCode)
				{
				case -22: // 取消更新
					autoUpdatePending = false;
					// A mandatory update cannot be skipped: cancel exits instead.
					if (needsUpdate)
					{
						exitApp(false);
						return;
					}
					changeScreen(5);
					break;
				case -21:
					try
					{
						// Opens the download URL from field 3 of the update row, stores the new
						// version string and exits.
						midlet.platformRequest(servers[updateIndex][3]);
						// 更新版本号
						session.version = servers[updateIndex][2];
						this.exitApp(false);
					}
					catch (ConnectionNotFoundException e)
					{
						e.printStackTrace();
					}
					return;
				default:
					break;
				}
				return;
			}
		default:
			break;
		}
	}

	/**
	 * 切换界面的方法
	 */
	public final void changeScreen(int newState)
	{
		// Every case ends with a synchronous repaint below. Some cases call changeScreen again, so
		// state can pass through several values in one call.
		switch (newState)
		{
		case 0:
			state = 0;
			exitGame();
			break;
		case 1:
			// Reconnect path: fresh intro, server list request (event 26), then the main menu.
			this.targetScreen = 8;
			this.introFrames = 31;
			this.postEvent(26, "");
			this.connect();
			break;
		case 5: // 进入数据通信界面
			// If already connected, this acts like the transfer screen's completion: version
			// check, then targetScreen. Otherwise the animation screen starts with introFrames at
			// 0.
			if (connected)
			{
				if (autoUpdatePending)
				{
					for (int i = 0; i < servers.length; i++)
					{
						if (servers[i][0].equals(channelTypes[0]) && !this.session.version.equals(servers[i][2]))
						{
							System.out.println("进入自动更新程序");
							updateIndex = i;
							if (servers[i][2].endsWith("1"))
							{
								needsUpdate = true;
							}
							updateNotice = TextCodec.split(servers[i][5], '&', 2)[1];
							this.changeScreen(230);
							return;
						}
					}
					autoUpdatePending = false;
				}
				// 返回目标界面
				this.changeScreen(targetScreen);
				break;
			}
			state = 5;
			introFrames = 0;
			break;
		case 8: // 主菜单
			this.loadImages((short) 8);
			state = 8;
			// Faster frames for the slide-in; drawMainMenu restores 100.
			this.frameDelay = 50;
			this.setMusicPlaying(false); // 停止背景音乐
			rowCount = 3;
			selectedRow = 0;
			gameAction = 0;
			break;
		case 10: // 注册表单
			state = 10;

			form = new Form("用户注册");
			fields = new TextField[4];
			commands = new Command[3];
			// Register fields use slots 1 and 2, and commandAction reads the same slots.
			fields[1] = new TextField("昵称:(1至8位字母、数字或4个汉字)", "", 18, TextField.ANY);
			fields[2] = new TextField("密 码:(4到18位，格式同上)", "", 18, TextField.ANY);

			choiceGroup = new ChoiceGroup("性别", ChoiceGroup.EXCLUSIVE);
			choiceGroup.append("男", null);
			choiceGroup.append("女", null);
			choiceGroup.setSelectedIndex(1, true);

			commands[0] = new Command("确定", Command.OK, 1);
			commands[1] = new Command("取消", Command.CANCEL, 2);
			form.addCommand(commands[0]);
			form.addCommand(commands[1]);
			form.append(fields[1]);
			form.append(fields[2]);
			form.append(choiceGroup);
			form.setCommandListener(this);

			this.frameDelay = 50;
			Display.getDisplay(midlet).setCurrent(form);
			this.postEvent(99, "open-regist");
			this.setMusicPlaying(false); // 停止背景音乐
			rowCount = 6;
			selectedRow = 0;
			gameAction = 0;
			break;
		case 15: // 游戏设置
			state = 15;
			rowCount = 2;
			selectedRow = 0;
			break;
		case 20: // 社区帮助
			state = 20;
			TextPanel.getInstance().setText("YELLZONE社区是一个包含了休闲、体育、益智、消遣等系列游戏的休闲游戏社区。本社区提供一流的游戏服务，让玩家享受到真正的联网游戏所带来的乐趣，同时使玩家能够玩到中国最好的游戏。");
			this.gameAction = 0;
			break;
		case 25: // 客服信息
			state = 25;
			break;
		case 30: // 登录表单
			this.loadImages((short) 8);
			state = 30;
			form = new Form("用户登录");
			fields = new TextField[2];
			commands = new Command[2];
			// Prefilled from the stored player record.
			fields[0] = new TextField("YO  号:", PlayerRegistry.current().account, 18, TextField.ANY);
			fields[1] = new TextField("密  码:", PlayerRegistry.current().password, 18, TextField.PASSWORD);
			commands[0] = new Command("确定", Command.OK, 1);
			commands[1] = new Command("取消", Command.CANCEL, 2);
			form.addCommand(commands[0]);
			form.addCommand(commands[1]);
			form.append(fields[0]);
			form.append(fields[1]);
			form.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(form);
			// Set before login, so changeScreen(35) skips the profile fetch unless commandAction
			// found new credentials.
			profileLoaded = true;
			break;
		case 35: // 游戏列表
			selectedRoom = null;
			setMusicPlaying(true);
			// Entering the game list is a chain. Each missing piece (profile, then music, then
			// server list) is requested with target 35, and the screen is shown only on the pass
			// where all are present; until then the state does not change.
			if (!profileLoaded)
			{
				profile = null;
				System.out.println("调用userinfo协议");
				postEvent(65, this.session.account);
				profileLoaded = true;
			}
			else
			{
				// The fetched profile is copied into the session, saved and then dropped.
				if (profile != null)
				{
					this.session.userId = profile.userId;
					this.session.account = profile.account;
					this.session.nickname = profile.nickname;
					this.session.headId = profile.headId;
					this.session.gender = profile.gender;
					this.session.birthday = profile.birthday;
					this.session.region = profile.region;
					this.session.score = profile.score;
					PlayerRegistry.save();
					profile = null;
				}
				if (music == null)
				{
					targetScreen = 35;
					postEvent(62, "/music.mid");
				}
				else if (servers == null)
				{
					targetScreen = 35;
					postEvent(26, "");
				}
				else
				{
					this.loadImages((short) 35);
					sortChannelsFirst();
					state = 35;
					rowCount = (byte) servers.length;
				}
			}
			// The game list is tab 2 of three.
			itemCount = 3;
			selectedRow = 0;
			selectedCol = 2;
			gameAction = 0;
			break;
		case 36: // 弹出菜单
			// Snapshot so that -22 can restore both the screen and the cursor.
			previousScreen = state;
			prevRow = selectedRow;
			prevCol = selectedCol;
			switch (state)
			{
			case 35:
				rowCount = (byte) menuGroups[0].length;
				break;
			case 40:
			case 75:
				rowCount = (byte) menuGroups[1].length;
				break;
			case 55:
				rowCount = (byte) menuGroups[2].length;
				break;
			case 105:
				rowCount = (byte) menuGroups[3].length;
				break;
			case 108:
				rowCount = (byte) menuGroups[4].length;
				break;
			case 109:
				rowCount = (byte) menuGroups[5].length;
				break;
			default:
				break;
			}
			state = 36;
			selectedRow = 0;
			break;
		case 40: // 大厅功能菜单
			state = 40;
			itemCount = 3;
			// The hall menu is tab 1, with four rows.
			rowCount = (byte) hallMenuTextIds.length;
			selectedRow = 0;
			selectedCol = 1;
			break;
		case 41: // 修改昵称表单
			state = 41;
			form = new Form("昵称修改");
			fields = new TextField[2];
			commands = new Command[2];
			fields[0] = new TextField("玩家原昵称:", profile.nickname, 20, TextField.UNEDITABLE);
			fields[1] = new TextField("请输入新昵称:", "", 20, TextField.ANY);
			commands[0] = new Command("确定", Command.OK, 1);
			commands[1] = new Command("取消", Command.CANCEL, 2);
			form.addCommand(commands[0]);
			form.addCommand(commands[1]);
			form.append(fields[0]);
			form.append(fields[1]);
			form.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(form);
			break;
		case 42: // 头像选择
		{
			state = 42;
			itemCount = 4;
			// Head rows of four, rounded up; with 22 heads there are 6 rows. The cursor starts on
			// the current head, so head 9 is row 2, column 1.
			int headCount = images[4].getWidth() / 24;
			int headIndex = Integer.parseInt(PlayerRegistry.current().headId);
			rowCount = (byte) (headCount % 4 == 0 ? headCount / 4 : headCount / 4 + 1);
			selectedRow = (byte) (headIndex / 4);
			selectedCol = (byte) (headIndex % 4);
			break;
		}
		case 43: // 修改性别表单
			state = 43;
			form = new Form("性别修改");
			choiceGroup = new ChoiceGroup("性别", ChoiceGroup.EXCLUSIVE);
			choiceGroup.append("男", null);
			choiceGroup.append("女", null);
			commands = new Command[2];
			commands[0] = new Command("确定", Command.OK, 1);
			commands[1] = new Command("取消", Command.CANCEL, 2);
			if (profile.gender.equals("0"))
				choiceGroup.setSelectedIndex(0, true);
			else
				choiceGroup.setSelectedIndex(1, true);
			form.addCommand(commands[0]);
			form.addCommand(commands[1]);
			form.append(choiceGroup);
			form.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(form);
			break;
		case 44: // 修改生日表单
			state = 44;
			form = new Form("生日修改");
			fields = new TextField[2];
			commands = new Command[2];
			fields[0] = new TextField("玩家原生日:", profile.birthday, 20, TextField.UNEDITABLE);
			// The default value is a full eight-digit date that passes the length check.
			fields[1] = new TextField("请输入修改生日:", "19000101", 8, TextField.NUMERIC);
			commands[0] = new Command("确定", Command.OK, 1);
			commands[1] = new Command("取消", Command.CANCEL, 2);
			form.addCommand(commands[0]);
			form.addCommand(commands[1]);
			form.append(fields[0]);
			form.append(fields[1]);
			form.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(form);
			break;
		case 45: // 修改密码表单
			state = 45;
			form = new Form("密码修改");
			fields = new TextField[1];
			commands = new Command[2];
			commands[0] = new Command("确定", Command.OK, 1);
			commands[1] = new Command("取消", Command.CANCEL, 2);
			fields[0] = new TextField("请输入新密码:", "", 20, TextField.PASSWORD);
			form.addCommand(commands[0]);
			form.addCommand(commands[1]);
			form.append(fields[0]);
			form.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(form);
			break;
		case 46: // 个人信息
			state = 46;
			rowCount = 5;
			selectedRow = 0;
			// Entering personal info copies the profile into the session, unsaved edits included.
			this.session.userId = profile.userId;
			this.session.account = profile.account;
			this.session.nickname = profile.nickname;
			this.session.headId = profile.headId;
			this.session.gender = profile.gender;
			this.session.birthday = profile.birthday;
			this.session.region = profile.region;
			this.session.score = profile.score;
			break;
		case 50: // 搜索玩家表单
			state = 50;
			form = new Form("搜索玩家");
			choiceGroup = new ChoiceGroup("搜索类型:", ChoiceGroup.EXCLUSIVE);
			choiceGroup.append("手机号码", null);
			choiceGroup.append("昵称", null);
			commands = new Command[2];
			commands[0] = new Command("搜索", Command.OK, 1);
			commands[1] = new Command("取消", Command.CANCEL, 2);
			fields = new TextField[1];
			fields[0] = new TextField("请输入搜索条件", "", 11, TextField.ANY);
			form.addCommand(commands[0]);
			form.addCommand(commands[1]);
			form.append(choiceGroup);
			form.append(fields[0]);
			form.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(form);
			break;
		case 55: // 搜索结果
			state = 55;
			// Columns cover the results on this page; no results gives 0.
			itemCount = searchResults != null ? searchResults.length : 0;
			selectedCol = 0;
			break;
		case 60: // 好友信息页
			state = 60;
			itemCount = 2;
			selectedCol = 0;
			break;
		case 65: // 我的信箱
			state = 65;
			selectedCol = 1;
			if (inbox != null)
			{
				rowCount = (byte) inbox.length;
				System.out.println("消息数量maxrows=" + rowCount);
			}
			else
			{
				rowCount = 0;
			}
			selectedRow = 0;
			break;
		case 70: // 信息内容
			// Field 4 of the selected inbox row is the message body.
			TextPanel.getInstance().setText(inbox[selectedRow][4]);
			state = 70;
			break;
		case 75: // 玩游戏菜单
			state = 75;
			rowCount = 6;
			itemCount = 3;
			selectedRow = 0;
			selectedCol = 0;
			break;
		case 77: // 玩游戏帮助
			state = 77;
			TextPanel.getInstance().setText(RoomService.helpText());
			break;
		case 80: // 基本操作
			state = 80;
			TextPanel.getInstance().setText("YELLZONE游戏社区的游戏大厅是一个具有简洁明快的界面，在大厅的布局上面也体现了时尚高雅的气息，让玩家感受到舒适和优雅的感觉。快乐人生就在YELLZONE游戏社区。");
			break;
		case 85: // 聊天交友
			state = 85;
			TextPanel.getInstance().setText("在野猪寨里面玩家可以随意选择和自己喜欢的朋友聊天,游戏中提供了多种聊天方式，在游戏大厅玩家可以使用菜单中的超级喇叭对于所有游戏中的玩家都可以看到,这里可以找寻你游戏中的伙伴;在游戏房间列表中玩家可以在菜单键中选择游戏喇叭,可以找寻在这款游戏中的玩家一起游戏;在选择位子中的菜单键可以使用房间喇叭，玩家在这里可以和好友一起游戏;在游戏中玩家可以使用右软键进行聊天，游戏中的数字键0可以打开聊天记录，查看聊天信息。");
			break;
		case 90: // 客服信息表单
			state = 90;
			form = new Form("发送客服信息");
			commands = new Command[2];
			commands[0] = new Command("发送", Command.OK, 1);
			commands[1] = new Command("取消", Command.CANCEL, 2);
			fields = new TextField[1];
			fields[0] = new TextField("请输入信息", "", 100, TextField.ANY);
			form.addCommand(commands[0]);
			form.addCommand(commands[1]);
			form.append(fields[0]);
			form.setCommandListener(this);
			this.display.setCurrent(form);
			break;
		case 95: // 奖励计划
			state = 95;
			TextPanel.getInstance().setText("YELLZONE游戏休闲社区的奖励活动是非常丰富的，我们会在每周、每月、每个季度提供不同的活动计划，对支持我们的玩家提供丰富的奖品。游戏多多、奖励多多！！！！！！");
			break;
		case 97: // 游戏帮助说明
			state = 97;
			TextPanel.getInstance().setText(RoomService.helpText());
			break;
		case 98: // 游戏下载
		{
			state = 98;
			String intro = TextCodec.split(servers[selectedServer][5], '&', 2)[0];
			if (!servers[selectedServer][3].equals("NULL"))
			{
				TextPanel.getInstance().setText(new StringBuffer(String.valueOf(intro))
						.append("（此游戏不在本包内，请按下载）").toString());
				break;
			}
			TextPanel.getInstance().setText(intro);
			break;
		}
		case 100: // 游戏模式
			state = 100;
			rowCount = 2;
			selectedRow = 0;
			break;
		case 105: // 房间列表
			state = 105;
			if (rooms != null)
			{
				rowCount = (byte) rooms.length;
				// The room-list window starts so that rows 0 to 4 are visible.
				scrollOffset = 3;
			}
			else
			{
				rowCount = 0;
			}
			selectedRow = 0;
			break;
		case 107: // 请求选桌数据
			// Request path for the seat screen: wait, then enter 108 once the table data from
			// event 32 arrives.
			this.changeScreen(125);
			targetScreen = 108;
			postEvent(32, "");
			searchResults = null;
			postEvent(32, "");
			break;
		case 108: // 选桌
			// Builds the seat screen only when a room is selected and the last event was 32 with
			// players pending; otherwise the state stays unchanged.
			if (selectedRoom != null && pendingPlayers != null && lastCode == 32)
			{
				refreshRoom();
				// On first entry the cursor goes to table 0; refreshes keep it.
				if (searchResults == null)
				{
					selectedRow = 0;
					this.session.tableId = "0";
					selectedCol = 0;
				}
				// searchResults becomes a copy of the pending list, and seat entries index into
				// it.
				searchResults = new PlayerRecord[pendingPlayers.length];
				System.arraycopy(pendingPlayers, 0, searchResults, 0, pendingPlayers.length);
				int tableCount = Integer.parseInt(selectedRoom[1]);
				int seatCount = Integer.parseInt(selectedRoom[3]);
				rowCount = (byte) tableCount;
				itemCount = 2;
				seatMap = new byte[tableCount][seatCount];
				int[] seatedCounts = new int[tableCount];
				for (int i = 0; i < tableCount; i++)
				{
					seatedCounts[i] = 0;
				}
				// 按桌号把玩家排进座位表
				for (int i = 0; i < searchResults.length; i++)
				{
					// Each player takes the next free seat of their table. With tableIndex values
					// 2, 0, 2, seatMap[2] starts {1, 3} and seatMap[0] starts {2}.
					int table = Integer.parseInt(searchResults[i].tableIndex);
					tables[table][2] = searchResults[i].playing ? "1" : "0";
					seatMap[table][seatedCounts[table]++] = (byte) (i + 1);
				}
				pendingPlayers = null;
				state = 108;
			}
			break;
		case 109: // 等待开始
			// When the last event was 32, the state is left unchanged and roomPlayers is cleared.
			if (lastCode != 32)
			{
				// After a sit or auto-assign event (42, 43 or 44), event 35 is posted first.
				if (lastCode == 42 || lastCode == 43 || lastCode == 44)
				{
					postEvent(35, "");
				}
				refreshRoom();
				multiPage = false;
				itemCount = 0;
				rowCount = 0;
				if (this.session.tableId != null)
				{
					state = 109;
					this.loadImages((short) 109);
					if (roomPlayers != null)
					{
						itemCount = roomPlayers.length;
						// Up to five players fit in one grid row and more need two. This player
						// may start when listed first, the table's minimum differs from its
						// maximum, and the count is at least the minimum and below the maximum:
						// with min 2 and max 4, three players enable start and four do not.
						rowCount = (byte) (itemCount > 5 ? 2 : 1);
						// 桌主在人数足够时可以开始游戏
						if (itemCount > 0 && roomPlayers[0].account.equals(this.session.account) && minCount != maxCount
								&& roomPlayers.length >= minCount && roomPlayers.length < maxCount)
						{
							multiPage = true;
						}
						// If the list shrank, the cursor moves to the last player and the row that
						// holds it.
						if (selectedCol >= itemCount)
						{
							selectedCol = (byte) (itemCount - 1);
							selectedRow = (byte) (selectedCol % 10 / 5);
						}
					}
				}
				break;
			}
			roomPlayers = null;
			break;
		case 118: // 积分兑换
			state = 118;
			rowCount = 2;
			itemCount = channelTypes.length - 1;
			selectedRow = 0;
			selectedCol = 0;
			if (lastResult != null)
			{
				// A payment result sets the game score (slots 0 and 1) and the points slot i + 1
				// of the matching channel.
				scores[0] = lastResult[3];
				scores[1] = lastResult[3];
				for (int i = 1; i < channelTypes.length; i++)
				{
					if (lastResult[0].equals(channelTypes[i]))
					{
						scores[i + 1] = lastResult[4];
						break;
					}
				}
				lastResult = null;
			}
			// Restores the column chosen before the wait.
			if (scoreIndex > 0)
			{
				selectedCol = scoreIndex;
			}
			break;
		case 119: // 短信支付金额输入
			state = 119;
			amount = 0;
			break;
		case 120: // 公告
			state = 120;
			TextPanel.getInstance().setStyledText(announcement, -106743, GameHallCanvas.smallFont);
			break;
		case 121: // 保存修改确认
			switch (state)
			{
			case 46:
				rowCount = 2;
				selectedRow = 0;
				break;
			default:
				break;
			}
			state = 121;
			break;
		case 125: // 等待
			// Records the screen being left and restarts the 90-step timeout.
			returnScreen = state;
			state = 125;
			timeoutCounter = 90;
			break;
		case 130: // 在线支付金额输入
			state = 130;
			amount = 0;
			break;
		case 200: // 暂停，释放资源
			// Pause drops the connection, all images, music and player data.
			releaseConnection();
			this.loadImages((short) 200);
			state = 200;
			setMusicPlaying(false);
			searchResults = null;
			profile = null;
			roomPlayers = null;
			RoomService.releaseResources();
			break;
		case 205: // 错误提示
			this.display.setCurrent(this);
			// The panel is cleared first, so the RUNERR path shows no old text.
			TextPanel.getInstance().setStyledText("", -106743, GameHallCanvas.smallFont);
			// A "RUNERR" error skips the popup and returns to the player grid.
			if (resultCode != null && resultCode.equals("RUNERR"))
			{
				targetScreen = 109;
				changeScreen(109);
				break;
			}
			// The waiting screen is no place to return to, so the screen before it is saved
			// instead.
			if (state == 125)
				savedScreen = returnScreen;
			else
				savedScreen = state;
			state = 205;
			if (state == 108 || state == 109)
			{
				targetScreen = 205;
			}
			TextPanel.getInstance().setStyledText(errorMessage, -106743, GameHallCanvas.smallFont);
			break;
		case 210: // 超级喇叭表单
			state = 210;
			form = new Form("发送超级喇叭信息");
			commands = new Command[2];
			commands[0] = new Command("发送", Command.OK, 1);
			commands[1] = new Command("取消", Command.CANCEL, 2);
			fields = new TextField[1];
			fields[0] = new TextField("请输入信息", "", 15, TextField.ANY);
			form.addCommand(commands[0]);
			form.addCommand(commands[1]);
			form.append(fields[0]);
			form.setCommandListener(this);
			this.display.setCurrent(form);
			break;
		case 213: // 游戏内喇叭表单
			state = 213;
			form = new Form("发送游戏内喇叭信息");
			commands = new Command[2];
			commands[0] = new Command("发送", Command.OK, 1);
			commands[1] = new Command("取消", Command.CANCEL, 2);
			fields = new TextField[1];
			fields[0] = new TextField("请输入信息", "", 15, TextField.ANY);
			form.addCommand(commands[0]);
			form.addCommand(commands[1]);
			form.append(fields[0]);
			form.setCommandListener(this);
			this.display.setCurrent(form);
			break;
		case 214: // 房间内喇叭表单
			state = 214;
			form = new Form("发送房间内喇叭信息");
			commands = new Command[2];
			commands[0] = new Command("发送", Command.OK, 1);
			commands[1] = new Command("取消", Command.CANCEL, 2);
			fields = new TextField[1];
			fields[0] = new TextField("请输入信息", "", 15, TextField.ANY);
			form.addCommand(commands[0]);
			form.addCommand(commands[1]);
			form.append(fields[0]);
			form.setCommandListener(this);
			this.display.setCurrent(form);
			break;
		case 220: // 注册成功/帐户备份
			this.display.setCurrent(this);
			state = 220;
			// Shows the new account and password with the SMS backup prompt; -21 on this screen
			// sends the backup.
			TextPanel.getInstance().setText(new StringBuffer("恭喜您注册成功，你的\nYO号码:")
					.append(this.session.account).append("\n登陆密码:").append(this.session.password)
					.append("\n\n是否要进行短信备份？").append("\n\n\n")
					.append("温馨提示:\n玩家通过手机号就可以找回自己YO号和密码")
					.toString());
			break;
		case 230: // 游戏升级
			state = 230;
			TextPanel.getInstance().setText(updateNotice);
			break;
		case 300:
			state = 300;
			exitApp(false);
			break;
		default:
			break;
		}

		// Paints at once, so the new screen is visible before control returns.
		this.repaint();
		this.serviceRepaints();
	}

	/**
	 * 加载界面所需图片
	 */
	private void loadImages(short targetState)
	{
		// 已经是当前界面的图片就返回
		if (targetState == screenState)
			return;
		// The set is marked before loading, so a failed load is not retried on the next call, and
		// ids without a case only record themselves.
		screenState = targetState;
		try
		{
			switch (targetState)
			{
			case 0: // 闪屏
				images[1] = Image.createImage("/logo1.png");
				images[2] = Image.createImage("/lc.png");
				images[3] = Image.createImage("/load.png");
				images[5] = Image.createImage("/logo2.png");
				System.out.println("logo图片载入...");
				break;
			case 5: // 数据传输界面
				images[0] = Image.createImage("/hallfonts.png");
				images[1] = Image.createImage("/arrows.png");
				images[2] = Image.createImage("/softkeymenus.png");
				images[3] = Image.createImage("/bg.png");
				images[4] = Image.createImage("/tiao.png");
				images[5] = Image.createImage("/title.png");
				images[6] = Image.createImage("/wenzi.png");
				images[7] = Image.createImage("/yellzone.png");
				images[8] = Image.createImage("/yun.png");
				images[9] = Image.createImage("/ld.png");
				images[10] = Image.createImage("/guagegif.png");
				images[11] = Image.createImage("/loading.png");
				images[12] = null;
				images[13] = Image.createImage("/link.png");
				break;
			case 8: // 主菜单
				images[0] = Image.createImage("/hallfonts.png");
				images[1] = Image.createImage("/arrows.png");
				images[2] = Image.createImage("/softkeymenus.png");
				images[3] = Image.createImage("/bg.png");
				images[4] = Image.createImage("/tiao.png");
				images[5] = Image.createImage("/title.png");
				images[6] = Image.createImage("/wenzi.png");
				images[7] = Image.createImage("/yellzone.png");
				images[8] = Image.createImage("/yun.png");
				images[9] = Image.createImage("/zhu.png");
				images[10] = Image.createImage("/guagegif.png");
				images[11] = Image.createImage("/loading.png");
				images[12] = null;
				images[13] = null;
				break;
			case 35: // 大厅
				images[0] = Image.createImage("/hallfonts.png");
				images[1] = Image.createImage("/arrows.png");
				images[2] = Image.createImage("/softkeymenus.png");
				images[3] = Image.createImage("/popmenusbar.png");
				images[4] = Image.createImage("/heads.png");
				images[5] = Image.createImage("/hands.png");
				images[6] = Image.createImage("/hallicons.png");
				images[7] = Image.createImage("/scroll.png");
				images[8] = Image.createImage("/arrow.png");
				images[9] = Image.createImage("/wen.png");
				images[10] = Image.createImage("/aznowcharsnumber.png");
				images[11] = Image.createImage("/hlv.png");
				images[12] = Image.createImage("/tablenumber.png");
				images[13] = null;
				break;
			case 107: // 选桌
				images[0] = Image.createImage("/hallfonts.png");
				images[1] = Image.createImage("/arrows.png");
				images[2] = Image.createImage("/softkeymenus.png");
				images[3] = Image.createImage("/popmenusbar.png");
				images[4] = Image.createImage("/heads.png");
				images[5] = Image.createImage("/aztable.png");
				images[6] = Image.createImage("/cnchair.png");
				images[7] = Image.createImage("/cntable.png");
				images[8] = Image.createImage("/tablenumber.png");
				images[9] = Image.createImage("/aznowcharsnumber.png");
				images[10] = Image.createImage("/azchars.png");
				images[11] = Image.createImage("/azchararrow.png");
				images[12] = Image.createImage("/tvs.png");
				images[13] = null;
				break;
			case 109: // 等待开始
				images[0] = Image.createImage("/hallfonts.png");
				images[1] = Image.createImage("/arrows.png");
				images[2] = Image.createImage("/softkeymenus.png");
				images[3] = Image.createImage("/popmenusbar.png");
				images[4] = Image.createImage("/heads.png");
				images[5] = Image.createImage("/zuo.png");
				images[6] = Image.createImage("/vs.png");
				// Slot 8 below is a mirrored copy of slot 5, so slot 5 must be loaded first.
				images[7] = Image.createImage("/gamestart.png");
				// 镜像一份作为另一侧的图
				images[8] = Image.createImage(images[5], 0, 0, images[5].getWidth(), images[5]
						.getHeight(), Sprite.TRANS_MIRROR);
				images[9] = Image.createImage("/aznowcharsnumber.png");
				images[10] = null;
				images[11] = null;
				images[12] = null;
				images[13] = null;
				break;
			case 200:
				// 释放所有资源
				for (int i = 0; i < images.length; i++)
					images[i] = null;
				break;
			default:
				break;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 网络连接结果回调
	 */
	public final void onConnectionEvent(byte errorCode)
	{
		// Counts as activity, brings the lobby canvas back and resumes music.
		lastActivity = System.currentTimeMillis();
		display.setCurrent(this);
		setMusicPlaying(true);
		super.networkActive = true;
		switch (errorCode)
		{
		case 0:
		case 2: // 游戏菜单的"站起"离开也回到选桌
			// With a room selected, returns to the seat screen through request 107; otherwise
			// returns to mode menu 100.
			if (selectedRoom != null) // 已选房间则重新进入选桌
			{
				loadImages((short) 107);
				this.changeScreen(125);
				targetScreen = 107;
				postEvent(30, "");
				return;
			}
			this.loadImages((short) 35);
			this.changeScreen(100);
			return;
		case 1:
			// Code 1 is a fatal link failure shown through popup 205.
			this.errorMessage = "网络通信发生异常，游戏无法继续，任意键退出游戏";
			this.resultCode = "EXITERR";
			this.changeScreen(205);
			break;
		default:
			break;
		}
	}

	public final String channelPoints(String channelCode)
	{
		return this.lookupPoints(channelCode);
	}

	public final void unloadMedia()
	{
		// Pause path. Screen 200 releases resources, and resumeMedia and pauseMedia act only in
		// that state.
		changeScreen(200);
	}

	public final void resumeMedia()
	{
		if (state == 200)
		{
			RoomService.resume();
		}
	}

	public final void pauseMedia()
	{
		if (state == 200)
			RoomService.pause();
	}

	/**
	 * 游戏正常的退出和有错误退出的系列操作
	 */
	public final void handleQuit()
	{
		// When logged in, logs out first with target 300, whose changeScreen case exits. The
		// caller's thread is held for two seconds before returning.
		if (connector.loggedIn) // 已登录时先注销再退出
		{
			this.changeScreen(125);
			this.targetScreen = 300;
			this.postEvent(34, "");
			try
			{
				Thread.sleep(2000L);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			return;
		}
		// Not logged in: leaves the hall directly.
		this.midlet.exitHall();
	}

	private void exitGame()
	{
		System.out.println("进入游戏退出处理。。。");
		this.exitApp(true);
	}

	/**
	 * 退出大厅
	 *
	 * @param isQuitGame
	 *            true 先向服务器注销再退出，false 直接断开并销毁应用
	 */
	private void exitApp(boolean isQuitGame)
	{
		// The player record is saved on every exit path.
		PlayerRegistry.save(); // 保存当前玩家信息
		// true logs out first; target 300 later calls exitApp(false).
		if (isQuitGame)
		{
			this.changeScreen(125);
			this.targetScreen = 300;
			this.postEvent(34, "");
			System.out.println("等待退出!");
			return;
		}
		// Disconnects before asking the MIDlet to be destroyed.
		connector.disconnect();
		try
		{
			midlet.destroyApp(false);
		}
		catch (MIDletStateChangeException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 打开本包内的游戏
	 *
	 * @return 游戏是否在本包内
	 */
	private boolean openChannel(String channelCode)
	{
		boolean isSupport = true;
		// "SM" is matched with endsWith, while "CQ" and "CN" must match exactly.
		if (channelCode.equals("CQ"))
		{
			this.launchGame(new RockPaperScissorsGame(this, display));
		}
		else if (channelCode.equals("CN"))
		{
			this.launchGame(new BluffDiceCanvas(this, display));
		}
		else if (channelCode.endsWith("SM"))
		{
			this.launchGame(new AmbushGameCanvas(this, display));
		}
		else
		{
			// Unsupported codes go to download screen 98 and report false, so callers skip the
			// channel request.
			this.changeScreen(98);
			isSupport = false;
		}
		return isSupport;
	}

	/**
	 * 开启和停止声音播放
	 *
	 * @param play
	 *            true 按音乐设置开启播放，false 停止播放
	 */
	private void setMusicPlaying(boolean play)
	{
		try
		{
			// Starting needs a loaded player, and a disabled setting stops it instead. realize and
			// prefetch run only when not already started, and a loop count of -1 repeats forever.
			if (play)
			{
				if (music == null)
					return;
				if (!PlayerRegistry.current().musicOn)
				{
					music.stop();
					return;
				}
				if (music.getState() != Player.STARTED)
				{
					music.realize();
					music.prefetch();
					music.setLoopCount(-1);
					music.start();
				}
			}
			else if (music != null)
			{
				music.stop();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * @param channelCode
	 *            频道类型
	 * @return 该频道的游戏点数
	 */
	private String lookupScore(String channelCode)
	{
		String score = null;
		// Channel i maps to scores[i + 1]. An unknown code stays at index 0 and reads scores[1],
		// and null is returned when scores is not loaded.
		int channelIndex = 0;
		if (scores != null)
		{
			for (int i = 0; i < channelTypes.length; i++)
			{
				if (channelTypes[i].equals(channelCode))
				{
					channelIndex = i;
					break;
				}
			}
			score = scores[channelIndex + 1];
		}
		return score;
	}

	/**
	 * 画图片条中的第 frame 帧（从 1 开始，横向或纵向排列）
	 */
	private static void drawSpriteFrame(Graphics g, Image image, int x, int y, int w, int h,
			int frame, int transform)
	{
		// Frames are 1-based and laid out in a strip. The clip exposes one frame-sized window and
		// the image is shifted under it: in a 28-pixel-wide strip of 7-pixel frames, frame 3 is
		// drawn at x - 14.
		int imgW = image.getWidth();
		int imgH = image.getHeight();

		int frameIndex = frame - 1;
		// 定义图片的绘制范围
		g.setClip(x, y, w, h);
		Image target = image;
		// A transformed copy is made on each call when transform is nonzero; every call in this
		// class passes 0.
		if (transform != 0)
			target = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
		// An image exactly one frame wide takes the horizontal path only for frame 1; otherwise it
		// falls through to the vertical test.
		if ((imgW > w) | (imgW == w && frame == 1))
		{
			if (frame > imgW / w | frame <= 0)
				System.out.println("图片序号出错!");
			else
				g.drawImage(target, x - w * frameIndex, y, Graphics.TOP | Graphics.LEFT);
		}
		else if (imgH > h)
		{
			if (frame <= 0 | frame > imgH / h)
				System.out.println("图片序号出错!");
			else
				g.drawImage(target, x, y - h * frameIndex, Graphics.TOP | Graphics.LEFT);
		}
		// Restores the full-screen clip that paint set.
		g.setClip(0, 0, 176, 204);
	}

	/**
	 * 验证输入是否合法
	 *
	 * @param str
	 *            要验证的字串
	 * @param valType
	 *            1：4到20位字母、数字或下划线；2：非空且不含空格、|、/、&；3：非空、不含空格且长度不超过8（汉字算2）
	 * @return 0 表示合法，否则返回验证类型
	 */
	private static int validateInput(String str, int valType)
	{
		int flag = 0;
		switch (valType)
		{
		case 1:
			// Rule 1 accepts 4 to 20 characters; 21 or more fails.
			if (str.length() < 4 || str.length() >= 21)
				flag = 1;
			else
			{
				for (int i = str.length(); --i >= 0;)
				{
					char ch = str.charAt(i);
					if (!((ch >= 'a' && ch <= 'z') | (ch >= 'A' && ch <= 'Z')
							| (ch >= '0' && ch <= '9') | ch == '_'))
					{
						flag = 1;
						break;
					}
				}
			}
			break;
		case 2:
			if (str.length() <= 0)
				flag = 2;
			else
			{
				for (int i = str.length(); --i >= 0;)
				{
					char ch = str.charAt(i);
					if ((ch == ' ' | ch == '|' | ch == '/' | ch == '&'))
					{
						flag = 2;
						break;
					}
				}
			}
			break;
		case 3:
			if (!(str.indexOf(" ") == -1) || str.length() <= 0)
				flag = 3;
			else
			{
				// 汉字按两个字符计算长度
				int len = 0;
				for (int i = str.length(); --i >= 0;)
				{
					char ch = str.charAt(i);
					// Any character above 128 counts as two. "ab中文" counts 6 and passes, while
					// "abcde中文" counts 9 and fails.
					if (ch > 128)
						len += 2;
					else
						++len;
				}
				if (len > 8)
					flag = 3;
			}
			break;
		default:
			break;
		}
		// Returns 0 when the input is valid, otherwise the number of the rule that failed.
		return flag;
	}

	/**
	 * 发送短信息
	 */
	private void sendSms(final String serviceNumber, final String msg)
	{
		// Runs on its own thread, so opening the SMS connection and sending do not hold up the key
		// handler that called it.
		final Thread r = new Thread()
		{
			private final String number;

			private final String text;

			{
				this.number = serviceNumber;
				this.text = msg;
			}

			public final void run()
			{
				String address = new StringBuffer("sms://").append(number).toString();
				try
				{
					MessageConnection conn = (MessageConnection) Connector.open(address);
					TextMessage message = (TextMessage) conn.newMessage("text");
					message.setPayloadText(text);
					conn.send(message);
					conn.close();
				}
				catch (Exception e)
				{
					// A failure leaves code SMSERR, which handleNetworkResult maps to a message on
					// the error popup.
					MessageSource.getInstance().errorMessage = ("SMS通信错误！");
					MessageSource.getInstance().errorCode = ("SMSERR");
				}
			}
		};
		r.start();
	}
}
