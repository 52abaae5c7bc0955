/*
 * Runs a networked dart-laying and dodging board game on a full-screen MIDP GameCanvas. A thread
 * started in the constructor loops every 100 ms: pollKeys reads input, processServerMessages
 * drains what onServerData queued, then the scene for screenState and battleState is painted and
 * flushed. Painting also advances the game clocks and phases. Requests chosen by nextRequest go
 * out on short-lived threads from sendNextRequest, and their replies only set screen fields. All
 * state is in public fields shared by that loop, those threads and the event thread that calls
 * keyPressed and commandAction; startGame must run first, as it loads images and sets connected.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * The canvas is its own Runnable: the frame thread is started in the constructor and idles with
 * one-second sleeps until connected becomes true.
 */
public final class AmbushGameCanvas extends GameCanvas implements CommandListener, GameEvents, Runnable {
	/**
	 * Drawn at the top right of the help screen; loadImages sets it again after releaseImages has
	 * nulled it.
	 */
	public String version = "0.5.0";
	/**
	 * Created anew by openChatForm on every chat request; commandAction tells them apart by
	 * identity, so an older pair no longer matches.
	 */
	public Command cmdOk, cmdCancel;
	public Form chatForm;
	public TextField chatField;

	/**
	 * The constructor fixes these at 176 by 204, so initLayout takes its 204 branch unless they
	 * are changed before the first background paint.
	 */
	public short screenWidth;
	public short screenHeight;

	/**
	 * Bitmask of held keys from getKeyStates, refreshed once per frame; drawDodgeBattle compares
	 * it for exact two-key combinations, so a third held key falls back to the single-direction
	 * sprite.
	 */
	public int nCurrKeys;
	/**
	 * Last key from keyPressed after mapKeyCode, written on the event thread and read on the frame
	 * thread; each handler sets it back to 0 once it has acted, and only the latest press survives
	 * until the next frame.
	 */
	public int nPressedKey;
	/**
	 * Bounds that end a flight: an incoming dart is marked in arrowHit, and the player's own arrow
	 * returns battleState to 0, once its coordinate reaches one of these.
	 */
	public short flyLeft;
	public short flyRight;
	public short flyTop;
	public short flyBottom;
	/**
	 * Checked before each 5-pixel dodge step with >= and <=, so the dodger can end one step past a
	 * bound: at dodgeX 25 a LEFT step is allowed and leaves 20.
	 */
	public short dodgeMinX;
	public short dodgeMaxX;
	public short dodgeMinY;
	public short dodgeMaxY;
	// 小人可站立的位置, 下标 1~30 沿场地边缘排列
	public short[][] FRAMES;
	/**
	 * Raw key codes compared with the code keyPressed stores; -20 is treated as a select key
	 * alongside KEY_NUM5.
	 */
	public byte leftSoftKey;
	public byte rightSoftKey;
	/**
	 * Y of the top play row, used as an end of the recorded arrow lines; it equals flyTop in every
	 * layout.
	 */
	public short rowOffset;
	/**
	 * Height of the soft-key bar at the screen bottom; play-field bottoms are derived as
	 * screenHeight - 20 - bottomBarHeight.
	 */
	public byte bottomBarHeight;
	/**
	 * Extra top margin on the 220 and 320 layouts, where every FRAMES y and every vertical bound
	 * is 12 pixels lower.
	 */
	public byte topOffset;

	public Image popBarImage;
	public Image gamePopMenuImage;
	public Image softKeyMenuImage;
	public Image topImage;
	public Image edgeImage;
	public Image arrowsImage;
	/**
	 * Only loaded while the chat history window is open: opening it with KEY_NUM0 creates these
	 * and closing it nulls them.
	 */
	public Image topImageTrimmed;
	public Image edgeImageTrimmed;
	/**
	 * Taken once in startGame and reused every frame; drawing only reaches the screen at
	 * flushGraphics in run().
	 */
	public Graphics canvasGraphics;
	public Font font;
	/**
	 * Zero until the first drawBackground sets the font, and initLayout divides by it, so the
	 * layout must follow that step.
	 */
	public short fontHeight;

	/**
	 * Wrapped lines for whichever text the help or chat history screen shows; both screens share
	 * it and chatScroll, and each opening clears and refills it.
	 */
	public Vector chatLines;
	public short lineWidth;
	public short chatScroll;
	/**
	 * Computed in initLayout as the text area height over fontHeight: with a 15-pixel font, 150 /
	 * 15 gives 10 lines.
	 */
	public byte linesPerPage;
	public String helpText = "";
	public Display display;
	public GameController controller;
	/**
	 * 0 selects help and 1 quits; pollKeys wraps it between these two values.
	 */
	public byte menuIndex;
	/**
	 * Latched from the first drawMenu call after resetMenuState clears it to 0, so the popup
	 * position stays fixed while open.
	 */
	public short menuTopY;
	public boolean menuOpen;
	/**
	 * Has two uses: during dodging it is the first index of the current batch of incoming darts,
	 * and on the score table it is a frame counter that moves on to the next game once past 150.
	 */
	public short turn = 1;
	/**
	 * Counts frames down: 600 at SM-BEGIN for laying arrows, shown as timer / 10, and 39 at
	 * SM-SETTLED for the dodge countdown. With a frame about every tenth of a second, 600 shows as
	 * 60.
	 */
	public short timer = 1;
	public byte dotFrame;
	/**
	 * Lobby frame counter kept below 2500; drawLobby times out at 1500 and, once timed out, exits
	 * after 500 more frames.
	 */
	public short frameCounter;
	public String chatOutgoing = "";
	/**
	 * Five-slot ring at indices 1 to 5, index 0 unused: chatIndex is the slot written last and
	 * savedChatCount the number filled, which stays at 5 after the first wrap.
	 */
	public String[] chatHistory;
	public byte savedChatCount;
	public byte chatIndex;
	public String lastChatMessage = "";
	public String bannerText = "";
	/**
	 * Counts full ticker passes of the current message: it scrolls while below 2, and
	 * drawChatBubble resets it on the frame after it reaches 2, so each message crosses the bar
	 * twice.
	 */
	public byte chatScrollState;
	public short chatScrollOffset;
	public short bannerOffset;
	/**
	 * True when no message is being scrolled; a new message is taken from the source only then.
	 */
	public boolean chatTickerFree = true;

	public Image bloodImage;
	public Image bloodstainImage;
	public Image charsBzzImage;
	public Image charsMoveImage;
	public Image charsMoveFlipped;
	public Image drumImage;
	public Image drumFlipped;
	public Image jhxeImage;
	public Image sleeveImage;
	public Image sleeveFlipped;
	public Image winImage;
	public Image winLoseGsImage;
	public Image attackArrowImage;
	public Image bg2Image;
	public Image bg2Flipped;
	public Image charsDuobiImage;
	public Image smmfImage;
	public Image charsTouzhiImage;
	public Image touzhiFlipped;
	public Image duobiFlipped;
	public Image zhuziImage;
	public Image zhuziRot90;
	public Image zhuziRot180;
	public Image zhuziRot270;

	/**
	 * Frames into the win or lose animation; resetGameState clears it, and each animation hands
	 * over once it passes its limit.
	 */
	public byte resultFrame;
	public byte winFrame;
	/**
	 * Anchor for the win and lose pictures and for the score table rows.
	 */
	public short introX;
	public short introY;
	/**
	 * Pose of the win animation, cycling 0 to 4 one step per frame.
	 */
	public byte drumFrame;
	/**
	 * Index into the 24-entry lose tables, wrapping at 24.
	 */
	public byte loseFrame;
	/**
	 * Has two uses: for the player's own throw it is true until attackPhase reaches 5, and while
	 * dodging it is true while the current batch of shooters plays its throw, before their darts
	 * start to move.
	 */
	public boolean shooting;
	/**
	 * Set by run() on dodge frames with no key held and cleared by pollKeys on each dodge step, so
	 * the dodger shows a standing frame instead of walking.
	 */
	public boolean dodgeIdle;
	/**
	 * Set on a dodge step and cleared after one idle frame, which draws an in-between pose before
	 * the standing one.
	 */
	public boolean dodgeMoved;
	/**
	 * Rows give throw frames by facing: 0 for the top and bottom edges, 1 for the right edge and
	 * corners 6 and 7, 2 for the mirrored sheet; columns are indexed by attackPhase.
	 */
	public byte[][] throwFrames;

	// 小人投掷动画帧
	public byte attackPhase;
	// 小人移动动画帧
	public byte walkFrame;
	/**
	 * One row per aimDirection, each naming the slots in attackArrowImage for the left, middle and
	 * right aim arrows drawn at that edge.
	 */
	public byte[][] aimArrowsTop;
	public byte[][] aimArrowsRight;
	public byte[][] aimArrowsBottom;
	public byte[][] aimArrowsLeft;
	/**
	 * Position of the walking sprite; drawCharacterSprite copies the current slot into it every
	 * standing frame, so a walk starts from the slot just left.
	 */
	public short walkX;
	public short walkY;
	/**
	 * Row 0 faces right, row 1 is vertical movement and row 2 is drawn from the mirrored sheet;
	 * column 3 is the standing pose.
	 */
	public byte[][] walkFrames;
	/**
	 * Pixel offsets that make the aim arrows wobble; drawAttackArrow moves them by 2 per frame in
	 * a four-step cycle.
	 */
	public byte wobbleA;
	public byte wobbleB;
	public byte wobbleC;
	/**
	 * Shared step counter: 1 to 4 for the aim wobble, and 0, then 1 and 2 alternating, for the
	 * dodge walk.
	 */
	public byte animStep;
	/**
	 * 0 fires straight across the field from the edge, 1 and 2 fire along the two 45-degree
	 * diagonals; corners ignore it and always fire diagonally.
	 */
	public byte aimDirection;
	/**
	 * piercedFrames and the two blood tables are indexed by loseFrame and hold 24 entries each; -1
	 * means draw nothing, as traced at drawImageClippedX.
	 */
	public byte[] piercedFrames;
	public byte[] bloodFrameIdx;
	public byte[] bloodstainFrameIdx;
	/**
	 * Current index into FRAMES, starting at slot 1, the top-left corner.
	 */
	public byte playerSlot = 1;
	/**
	 * 1 to 4 name the edge the player stands on (top, right, bottom, left); 5 to 8 are the corners
	 * at slots 1, 8, 16 and 23, whose arrows fly down-right, down-left, up-left and up-right.
	 */
	public byte attackKind = 5;
	/**
	 * 1 right, 2 down, 3 left, 4 up; odd values are horizontal, which selects the hopping sprite
	 * in drawWalk and the side-facing dodge sprite.
	 */
	public byte moveDirection;
	/**
	 * Phase inside a battle: 0 stand, 1 aim, 2 walk, 3 throw, 4 dodge, 5 win, 6 lose, 7 result
	 * sent, 8 score table, 9 help, 10 chat history.
	 */
	public byte battleState;
	public byte screenState = 11;
	/**
	 * Message on the waiting screen: 1 game start, 2 layouts, 3 results, 4 next game, 5 quitting,
	 * 6 timed out, 7 lost connection, where any key leaves.
	 */
	public byte lobbyState = 1;
	/**
	 * Position of the player's own arrow while it flies, set to the standing slot when fired.
	 */
	public short projX;
	public short projY;
	/**
	 * Arrows laid by this player this game, counted from 1 so it doubles as the index of the last
	 * row in shotLog, lineStarts and lineEnds; laying stops once it equals the allowance in
	 * arrowResults[0].
	 */
	public byte arrowCount;

	// 已射出竹箭的轨迹起点
	public short[][] lineStarts;
	// 已射出竹箭的轨迹终点
	public short[][] lineEnds;

	/**
	 * Dodger position, centred at SM-SETTLED; darts are tested against an 8 by 5 box at this
	 * point.
	 */
	public short dodgeX;
	public short dodgeY;
	/**
	 * Row 0 is vertical movement, row 1 faces left and row 2 is drawn from the mirrored sheet;
	 * columns are picked by animStep.
	 */
	public byte[][] dodgeFrames;
	/**
	 * Chooses what sendNextRequest sends: 1 layout, 2 win or lose, 3 next game, 4 quit, 5 chat.
	 */
	public byte nextRequest;

	/**
	 * Filled by onServerData on the caller's thread and emptied each frame by
	 * processServerMessages; Vector methods lock on each call.
	 */
	public Vector serverMessages;
	public boolean running = true;
	/**
	 * After SM-BEGIN, seat i's account is at index i and index 51 holds the local seat as a
	 * decimal string, which SM-HIM compares against.
	 */
	public String[] playerNames;
	public String[] playerNicks;
	/**
	 * Comma fields of SM-PARA; their count minus one sets playerCount.
	 */
	public String[] paramValues;
	/**
	 * Index 0 has three uses: the arrow allowance from SM-ARROW, the first score after SM-RES, and
	 * "1" or "0" just before SM-WINLOSE is sent.
	 */
	public String[] arrowResults;

	// 竹箭记录: 类型 x y 方向 位置
	public String[][] shotLog;
	// 竹箭记录的数值形式, 飞行时更新坐标
	public short[][] shotState;
	/**
	 * Last index of the batch of incoming darts now in play, turn being the first; a batch holds
	 * at most 10 darts. shotLog rows are kind, x, y, aim and slot as text, and shotState holds the
	 * same as numbers, its x and y moving as the dart flies.
	 */
	public byte lastShot;

	/**
	 * Highest seat index, the number of SM-PARA fields minus one, so seats run 0 to playerCount.
	 */
	public byte playerCount;
	/**
	 * Incoming darts gathered from SM-HIM messages this game, kept at most 100 so rows 1 to 100 of
	 * shotLog suffice.
	 */
	public byte totalShots;

	/**
	 * Incoming darts move 5 pixels per axis per frame, the player's own arrow (flightStep) 20.
	 */
	public byte stepSize = 5;
	public byte flightStep = 20;
	public boolean scoresShown;
	public boolean batchDone;
	/**
	 * Per incoming dart, true once it crosses a flight bound; index 0 instead records that the
	 * layout has been sent, so the timer expiry in paintBattle does not send it again.
	 */
	public boolean[] arrowHit;
	/**
	 * Set by startGame so the next drawBackground picks the font and runs initLayout, which
	 * rebuilds FRAMES after releaseImages has dropped it.
	 */
	public boolean layoutPending;
	/**
	 * Names and nicknames are parsed only from the first SM-BEGIN after startGame.
	 */
	public boolean namesPending;
	public boolean connected;
	/**
	 * False after SM-END; SM-BEGIN, SM-RES and SM-SETTLED then only discard the queue.
	 */
	public boolean atTable;
	/**
	 * Score table page: true shows seats 0 to 4, false seats 5 onward.
	 */
	public boolean showFirstPage;
	/**
	 * Where help returns on the right soft key: the score table when true, standing otherwise.
	 */
	public boolean helpFromTable;
	public boolean bannerVisible;
	/**
	 * Nicknames of seats whose SM-HIM arrived, each followed by a comma; SM-BEGIN clears it.
	 */
	public String shooterNames = "";

	/**
	 * super(false) leaves key events on, so keyPressed still runs alongside getKeyStates.
	 */
	public AmbushGameCanvas(GameController gameController, Display display) {
		super(false);
		this.setFullScreenMode(true);
		this.display = display;
		this.controller = gameController;

		this.leftSoftKey = -21;
		this.rightSoftKey = -22;
		this.screenWidth = 176;
		this.screenHeight = 204;
		// The frame thread starts before startGame; until connected is set it only sleeps, so it
		// touches no images or layout.
		Thread t = new Thread(this);
		t.start();

	}

	/**
	 * Picks the layout by exact screen height: 204 and 208 differ only in the bottom bar (16 or
	 * 20), and 220 and 320 share one layout shifted 12 pixels down. Any other height leaves the
	 * bounds at 0 and FRAMES null. It must run after fontHeight is set, because linesPerPage
	 * divides by it.
	 */
	private void initLayout() {
		if (this.screenHeight == 208) {
			this.bottomBarHeight = 20;
			this.topOffset = 0;
			this.introX = 8;
			this.introY = 30;
			this.rowOffset = 21;
			this.linesPerPage = (byte)(150 / this.fontHeight);
			this.lineWidth = 160;
			this.dodgeMinX = 25;
			this.dodgeMaxX = 131;
			this.dodgeMinY = 21;
			this.dodgeMaxY = 148;
			this.flyLeft = 25;
			this.flyRight = 140;
			this.flyTop = 21;
			this.flyBottom = 150;
			// Neighbouring slots sit 21 pixels apart, the distance drawWalk covers in one walk;
			// corner steps such as 130 to 153 are longer and are finished by the snap back onto
			// the slot.
			this.FRAMES = new short[][]{{0, 0}, {4, 0}, // 0 未使用, 1 左上角
					{25, 0}, {46, 0}, {67, 0}, {88, 0}, {109, 0}, {130, 0}, {153, 0}, // 顶部边缘
					{153, 21}, {153, 42}, {153, 63}, {153, 84}, {153, 105}, {153, 126}, {153, 147}, {153, 168}, // 右侧边缘
					{130, 168}, {109, 168}, {88, 168}, {67, 168}, {46, 168}, {25, 168}, {3, 168}, // 底部边缘（从右到左）
					{3, 147}, {3, 126}, {3, 105}, {3, 84}, {3, 63}, {3, 42}, {3, 21} // 左侧边缘（从下到上）
			};
		} else if (this.screenHeight == 220) {
			this.bottomBarHeight = 20;
			this.topOffset = 12;
			this.rowOffset = 33;
			this.introX = 8;
			this.introY = 42;
			this.linesPerPage = (byte)(162 / this.fontHeight);
			this.lineWidth = 160;
			this.dodgeMinX = 25;
			this.dodgeMaxX = 131;
			this.dodgeMinY = 33;
			this.dodgeMaxY = 160;
			this.flyLeft = 25;
			this.flyRight = 140;
			this.flyTop = 33;
			this.flyBottom = 162;
			this.FRAMES = new short[][]{{0, 12}, {4, 12}, // 0 未使用, 1 左上角
					{25, 12}, {46, 12}, {67, 12}, {88, 12}, {109, 12}, {130, 12}, {153, 12}, // 顶部边缘
					{153, 33}, {153, 54}, {153, 75}, {153, 96}, {153, 117}, {153, 138}, {153, 159}, {153, 180}, // 右侧边缘
					{130, 180}, {109, 180}, {88, 180}, {67, 180}, {46, 180}, {25, 180}, {3, 180}, // 底部边缘（从右到左）
					{3, 159}, {3, 138}, {3, 117}, {3, 96}, {3, 75}, {3, 54}, {3, 33} // 左侧边缘（从下到上）
			};
		} else if (this.screenHeight == 204) {
			this.bottomBarHeight = 16;
			this.topOffset = 0;
			this.introX = 8;
			this.introY = 30;
			this.rowOffset = 21;
			this.linesPerPage = (byte)(150 / this.fontHeight);
			this.lineWidth = 160;
			this.dodgeMinX = 25;
			this.dodgeMaxX = 131;
			this.dodgeMinY = 21;
			this.dodgeMaxY = 148;
			this.flyLeft = 25;
			this.flyRight = 140;
			this.flyTop = 21;
			this.flyBottom = 150;
			this.FRAMES = new short[][]{{0, 0}, {4, 0}, // 0 未使用, 1 左上角
					{25, 0}, {46, 0}, {67, 0}, {88, 0}, {109, 0}, {130, 0}, {153, 0}, // 顶部边缘
					{153, 21}, {153, 42}, {153, 63}, {153, 84}, {153, 105}, {153, 126}, {153, 147}, {153, 168}, // 右侧边缘
					{130, 168}, {109, 168}, {88, 168}, {67, 168}, {46, 168}, {25, 168}, {3, 168}, // 底部边缘（从右到左）
					{3, 147}, {3, 126}, {3, 105}, {3, 84}, {3, 63}, {3, 42}, {3, 21} // 左侧边缘（从下到上）
			};
		} else if (this.screenHeight == 320) {
			this.bottomBarHeight = 20;
			this.topOffset = 12;
			this.rowOffset = 33;
			this.introX = 8;
			this.introY = 42;
			this.linesPerPage = (byte)(162 / this.fontHeight);
			this.lineWidth = 160;
			this.dodgeMinX = 25;
			this.dodgeMaxX = 131;
			this.dodgeMinY = 33;
			this.dodgeMaxY = 160;
			this.flyLeft = 25;
			this.flyRight = 140;
			this.flyTop = 33;
			this.flyBottom = 162;
			this.FRAMES = new short[][]{{0, 12}, {4, 12}, // 0 未使用, 1 左上角
					{25, 12}, {46, 12}, {67, 12}, {88, 12}, {109, 12}, {130, 12}, {153, 12}, // 顶部边缘
					{153, 33}, {153, 54}, {153, 75}, {153, 96}, {153, 117}, {153, 138}, {153, 159}, {153, 180}, // 右侧边缘
					{130, 180}, {109, 180}, {88, 180}, {67, 180}, {46, 180}, {25, 180}, {3, 180}, // 底部边缘（从右到左）
					{3, 159}, {3, 138}, {3, 117}, {3, 96}, {3, 75}, {3, 54}, {3, 33} // 左侧边缘（从下到上）
			};
		}
	}

	/**
	 * Draws the scene for screenState; the chat ticker is drawn last so it lies over the scene.
	 * Other states, such as 12 after a lost connection, draw nothing.
	 */
	private void paintScene(Graphics graphics) {
		switch (this.screenState) {
			case 1:
				this.paintBattle(graphics);
				this.drawChatBubble(graphics);
				break;
			case 11:
				this.drawLobby(graphics);
				this.drawChatBubble(graphics);
				break;
			case 16:
				this.drawHelpScreen(graphics);
				this.drawChatBubble(graphics);
				break;
		}
	}

	/**
	 * Paints one battle frame in a fixed order: background, lines of arrows already laid, the
	 * phase's sprite, the layout countdown, the banner, the bottom bar and the score table, then
	 * the score table's auto-advance. The countdown and auto-advance also change state here, so
	 * painting drives the game clock.
	 */
	private void paintBattle(Graphics graphics) {
		this.drawBackground(graphics);

		// Laid arrows stay visible while standing, aiming and walking; index 0 is unused, so lines
		// run 1 to arrowCount.
		if (this.battleState == 0 || this.battleState == 1 || this.battleState == 2) {
			graphics.setColor(255, 0, 0);
			for (byte i = 1; i <= this.arrowCount; i++) {
				graphics.drawLine(this.lineStarts[i][0], this.lineStarts[i][1], this.lineEnds[i][0], this.lineEnds[i][1]);
			}
		}

		switch (this.battleState) {
			case 0:	// 站立
				drawCharacterSprite(graphics, 1);
				break;
			case 1:	// 瞄准
				this.drawCharacterSprite(graphics, 1);
				this.drawAttackArrow(graphics);
				break;
			case 2:	  // 小人移动
				this.drawWalk(graphics);
				break;
			case 3:	  // 玩家射箭动画
				this.drawThrow(graphics);
				break;
			case 4:	  // 躲避
				this.drawDodgeBattle(graphics);
				break;
			case 5:	  // WIN动画
				this.drawWinAnimation(graphics);
				break;
			case 6:	  // Lose动画
				this.drawLoseAnimation(graphics);
				break;
			case 10:	  // 绘制聊天记录
				this.drawChatScreen(graphics);
				break;
		}


		// The layout clock keeps running while help (9) or chat history (10) is open, so reading
		// does not pause it.
		if ((this.battleState >= 0 && this.battleState <= 3) || this.battleState == 9 || this.battleState == 10) {
			if (this.timer < 0) {
				this.timer = 0;
			}
			// When the clock runs out before the layout was sent, whatever was laid is submitted
			// with request 1, the same finish as reaching the allowance in updateArrowFlight; the
			// request thread sets arrowHit[0], which keeps this from firing again.
			if (this.timer == 0 && this.arrowHit[0] == false) {
			this.shooting = true;

			this.projX = 0;
			this.projY = 0;
			this.lobbyState = 2;
			this.frameCounter = 0;
			this.screenState = 11;
			this.attackPhase = 2;
			this.controller.setWaiting(true);
			this.nextRequest = 1;
			this.sendNextRequest();
			this.display.setCurrent(this);

			} else {
				// The waiting flag is switched on at 300 frames left and off at 200; each value is
				// passed once per countdown.
				if (this.timer == 300) {
					this.controller.setWaiting(true);
				}
				if (this.timer == 200) {
					this.controller.setWaiting(false);
				}

				this.timer--;
				if (this.battleState != 9 && this.battleState != 10) {
					graphics.setColor(37, 152, 87);
					// Shows arrows left and seconds left: with an allowance of 12, 3 laid and
					// timer 457 before the decrement, it reads 9 and 45. arrowResults[0] must hold
					// a number here or parseInt throws.
					graphics.drawString(new StringBuffer(String.valueOf(Integer.parseInt(this.arrowResults[0]) - this.arrowCount))
										.append("支箭布局:").append(Integer.toString((this.timer / 10))).toString(),
										this.screenWidth / 2, this.screenHeight - 52, Graphics.BOTTOM | Graphics.HCENTER);
				}

			}
		}

		if (this.bannerVisible) {
			// The banner scrolls left 5 pixels a frame: the text is drawn at x = 150 - offset on a
			// 176-wide screen, and the offset wraps at the clip span plus the text width, e.g. 325
			// for 200-pixel text; offsets below 5 snap to 0 so each pass restarts at the right
			// edge.
			this.bannerOffset = (short)((this.bannerOffset += 5) % (this.screenWidth - 1 - 50 + this.font.stringWidth(this.bannerText)));
			if (this.bannerOffset < 5) {
				this.bannerOffset = 0;
			}
			// The clip confines the text to a 115-pixel band starting at x 30, and is restored to
			// the full screen after.
			graphics.setClip(30, this.topOffset + 21 + 22, this.screenWidth - 1 - 50 - 10, this.fontHeight);
			graphics.setColor(37, 152, 87);
			graphics.drawString(this.bannerText, this.screenWidth - 1 - this.bannerOffset - 25, this.topOffset + 21 + this.fontHeight + 22, Graphics.BOTTOM | Graphics.LEFT);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		}

		this.drawBottomBar(graphics);

		// The score table lists nicknames and scores by seat, five rows 16 pixels apart per page.
		if (this.scoresShown && this.battleState == 8) {
			graphics.setColor(37, 152, 87);
			graphics.drawString("游戏战况", this.screenWidth / 2 - 1, this.introY + 12, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("昵称", 50, this.introY + 30, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("得分", 135, this.introY + 30, Graphics.TOP | Graphics.RIGHT);
			if (this.showFirstPage) {
				// playerCount + 1 is the number of seats; above five, page one shows a scroll
				// arrow and only seats 0 to 4.
				if (this.playerCount + 1 > 5) {
					drawImageClippedX(graphics, this.arrowsImage, 3, 7, this.screenWidth / 2 - 5, this.screenHeight - 65);
					for (byte i = 0; i <= 4; i++) {
						graphics.drawString(this.playerNicks[i], 40, this.introY + 48 + i * 16, Graphics.TOP | Graphics.LEFT);
						graphics.drawString(this.arrowResults[i], this.screenWidth - 40, this.introY + 48 + i * 16, Graphics.TOP | Graphics.RIGHT);
					}
				} else {
					for (byte i = 0; i <= this.playerCount; i++) {
						graphics.drawString(this.playerNicks[i], 40, this.introY + 48 + i * 16, Graphics.TOP | Graphics.LEFT);
						graphics.drawString(this.arrowResults[i], this.screenWidth - 40, this.introY + 48 + i * 16, Graphics.TOP | Graphics.RIGHT);
					}
				}

			} else {
				// Page two starts at seat 5, shifting rows up by five so seat 5 takes the first
				// row.
				drawImageClippedX(graphics, this.arrowsImage, 2, 7, this.screenWidth / 2 - 5, 70);
				for (byte i = 5; i <= this.playerCount; i++) {
					graphics.drawString(this.playerNicks[i], 40, this.introY + 48 + (i - 5) * 16, Graphics.TOP | Graphics.LEFT);
					graphics.drawString(this.arrowResults[i], this.screenWidth - 40, this.introY + 48 + (i - 5) * 16, Graphics.TOP | Graphics.RIGHT);
				}
			}

		}
		// Auto-advance: turn, reset to 1 by SM-RES, grows by one per frame, and once it passes
		// 150, about 15 seconds, the next game is requested just as the right soft key does in
		// state 8. It also runs while help opened from the table is shown.
		if (this.scoresShown && (this.battleState == 8 || this.battleState == 9)){
			this.turn = (short)(++this.turn % 200);
			if (this.turn > 150) {
				this.frameCounter = 0;
				this.atTable = true;
				this.lobbyState = 4;
				this.screenState = 11;
				this.resetGameState();
				this.nextRequest = 3;
				this.sendNextRequest();
			}
		}
	}

	/**
	 * Draws the aim arrows around the standing player. The wobble cycle moves wobbleA by +2, -2,
	 * -2, +2 over steps 1 to 4, so from 0 it reads 2, 0, -2, 0 and returns; wobbleB and wobbleC
	 * move the opposite way.
	 */
	private void drawAttackArrow(Graphics graphics) {

		// Step 0 only arms the cycle, so the first aiming frame draws without offset.
		if (this.animStep == 0) {
			this.animStep = 1;
		} else {
			if (this.animStep == 1) {
				this.wobbleA += 2;
				this.wobbleB -= 2;
				this.wobbleC -= 2;
				this.animStep = 2;
			} else {
				if (this.animStep == 2) {
					this.wobbleA -= 2;
					this.wobbleB += 2;
					this.wobbleC += 2;
					this.animStep = 3;
				} else {
					if (this.animStep == 3) {
						this.wobbleA -= 2;
						this.wobbleB += 2;
						this.wobbleC += 2;
						this.animStep = 4;
					} else {
						if (this.animStep == 4) {
							this.wobbleA += 2;
							this.wobbleB -= 2;
							this.wobbleC -= 2;
							this.animStep = 1;
						}
					}
				}
			}
		}

		// On an edge (kinds 1 to 4) three arrows are drawn, their slots picked by aimDirection;
		// the side arrow toward a neighbouring corner is left out at slots 2, 7, 9, 15, 17, 22, 24
		// and 30, where pollKeys also refuses that diagonal.
		if (this.attackKind == 1) {
			if (this.playerSlot != 2) {
				drawImageClippedX(graphics, this.attackArrowImage, this.aimArrowsTop[this.aimDirection][0], 15, this.FRAMES[this.playerSlot][0] - 21 + 6 - 3 + this.wobbleA, this.FRAMES[this.playerSlot][1] - 21 + 25 + 21 + this.wobbleC);
			}

			drawImageClippedX(graphics, this.attackArrowImage, this.aimArrowsTop[this.aimDirection][1], 15, this.FRAMES[this.playerSlot][0] - 21 + 25 - 3, this.FRAMES[this.playerSlot][1] - 21 + 25 + 21 + this.wobbleC);

			if (this.playerSlot != 7) {
				drawImageClippedX(graphics, this.attackArrowImage, this.aimArrowsTop[this.aimDirection][2], 15, this.FRAMES[this.playerSlot][0] - 21 + 25 + 21 - 3 + this.wobbleB, this.FRAMES[this.playerSlot][1] - 21 + 25 + 21 + this.wobbleC);
			}

		} else {
			if (this.attackKind == 2) {
				if (this.playerSlot != 9) {
					drawImageClippedX(graphics, this.attackArrowImage, this.aimArrowsRight[this.aimDirection][0], 15, this.FRAMES[this.playerSlot][0] - 21 + 4 + this.wobbleC, this.FRAMES[this.playerSlot][1] - 21 + 25 - 19 + 3 + this.wobbleB);
				}
				drawImageClippedX(graphics, this.attackArrowImage, this.aimArrowsRight[this.aimDirection][1], 15, this.FRAMES[this.playerSlot][0] - 21 + 2 + this.wobbleB, this.FRAMES[this.playerSlot][1] - 21 + 24 + 3);

				if (this.playerSlot != 15) {
					drawImageClippedX(graphics, this.attackArrowImage, this.aimArrowsRight[this.aimDirection][2], 15, this.FRAMES[this.playerSlot][0] - 21 + 6 + this.wobbleC, this.FRAMES[this.playerSlot][1] - 21 + 25 + 21 + 3 + this.wobbleA);
				}
			} else {
				if (this.attackKind == 3) {
					if (this.playerSlot != 22) {
						drawImageClippedX(graphics, this.attackArrowImage, this.aimArrowsBottom[this.aimDirection][0], 15, this.FRAMES[this.playerSlot][0] - 21 + 6 - 3 + this.wobbleB, this.FRAMES[this.playerSlot][1] - 21 + 6 + this.wobbleC);
					}
					drawImageClippedX(graphics, this.attackArrowImage, this.aimArrowsBottom[this.aimDirection][1], 15, this.FRAMES[this.playerSlot][0] - 21 + 25 - 3, this.FRAMES[this.playerSlot][1] - 21 + 4 + this.wobbleC);

					if (this.playerSlot != 17) {
						drawImageClippedX(graphics, this.attackArrowImage, this.aimArrowsBottom[this.aimDirection][2], 15, this.FRAMES[this.playerSlot][0] - 21 + 25 + 21 + 1 - 3 + this.wobbleA, this.FRAMES[this.playerSlot][1] - 21 + 6 + this.wobbleC);
					}
				} else {
					if (this.attackKind == 4) {
						if (this.playerSlot != 30) {
							drawImageClippedX(graphics, this.attackArrowImage, this.aimArrowsLeft[this.aimDirection][0], 15, this.FRAMES[this.playerSlot][0] - 21 + 25 + 21 + 1 + this.wobbleC, this.FRAMES[this.playerSlot][1] - 21 + 6 + this.wobbleA);
						}
						drawImageClippedX(graphics, this.attackArrowImage, this.aimArrowsLeft[this.aimDirection][1], 15, this.FRAMES[this.playerSlot][0] - 21 + 25 + 21 + this.wobbleC, this.FRAMES[this.playerSlot][1] - 21 + 24);
						if (this.playerSlot != 24) {
							drawImageClippedX(graphics, this.attackArrowImage, this.aimArrowsLeft[this.aimDirection][2], 15, this.FRAMES[this.playerSlot][0] - 21 + 25 + 21 + this.wobbleC, this.FRAMES[this.playerSlot][1] - 21 + 25 + 21 + this.wobbleB);
						}

					} else {
						// Corners draw one fixed arrow pointing along their diagonal.
						if (this.attackKind == 5) {
							drawImageClippedX(graphics, this.attackArrowImage, 15, 15, this.FRAMES[this.playerSlot][0] - 21 + 25 + 21 + this.wobbleC, this.FRAMES[this.playerSlot][1] - 21 + 25 + 21 + this.wobbleB);
						} else {
							if (this.attackKind == 6) {
								drawImageClippedX(graphics, this.attackArrowImage, 13, 15, this.FRAMES[this.playerSlot][0] - 21 + 6 + this.wobbleC, this.FRAMES[this.playerSlot][1] - 21 + 25 + 21 + this.wobbleA);
							} else {
								if (this.attackKind == 7) {
									drawImageClippedX(graphics, this.attackArrowImage, 8, 15, this.FRAMES[this.playerSlot][0] - 21 + 6 + this.wobbleB, this.FRAMES[this.playerSlot][1] - 21 + 6 + this.wobbleC);
								} else {
									if (this.attackKind == 8) {
										drawImageClippedX(graphics, this.attackArrowImage, 10, 15, this.FRAMES[this.playerSlot][0] - 21 + 25 + 21 + 1 + this.wobbleA, this.FRAMES[this.playerSlot][1] - 21 + 6 + this.wobbleB);
									}

								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Draws the standing player: corners and the left edge use a fixed row, the right edge uses
	 * the mirrored sheet 2 pixels further left, and only the top and bottom edges use the row
	 * argument; column 3 is the standing pose.
	 */
	private void drawCharacterSprite(Graphics graphics, int row) {
		if (this.playerSlot == 1) {
			// 角落位置
			drawImageClippedX(graphics, this.charsMoveImage, this.walkFrames[0][3], 22, this.FRAMES[this.playerSlot][0], this.FRAMES[this.playerSlot][1]);
		} else if (this.playerSlot == 8) {
			// 角落位置
			drawImageClippedX(graphics, this.charsMoveFlipped, this.walkFrames[2][3], 22, this.FRAMES[this.playerSlot][0], this.FRAMES[this.playerSlot][1]);
		} else if (this.playerSlot == 16) {
			// 角落位置
			drawImageClippedX(graphics, this.charsMoveFlipped, this.walkFrames[2][3], 22, this.FRAMES[this.playerSlot][0], this.FRAMES[this.playerSlot][1]);
		} else if (this.playerSlot == 23) {
			// 角落位置
			drawImageClippedX(graphics, this.charsMoveImage, this.walkFrames[0][3], 22, this.FRAMES[this.playerSlot][0], this.FRAMES[this.playerSlot][1]);
		} else if (this.playerSlot >= 2 && this.playerSlot <= 7) {
			// 顶部边缘
			drawImageClippedX(graphics, this.charsMoveImage, this.walkFrames[row][3], 22, this.FRAMES[this.playerSlot][0], this.FRAMES[this.playerSlot][1]);
		} else if (this.playerSlot >= 9 && this.playerSlot <= 15) {
			// 右侧边缘
			drawImageClippedX(graphics, this.charsMoveFlipped, this.walkFrames[2][3], 22, this.FRAMES[this.playerSlot][0] - 2, this.FRAMES[this.playerSlot][1]);
		} else if (this.playerSlot >= 17 && this.playerSlot <= 22) {
			// 底部边缘
			drawImageClippedX(graphics, this.charsMoveImage, this.walkFrames[row][3], 22, this.FRAMES[this.playerSlot][0], this.FRAMES[this.playerSlot][1]);
		} else if (this.playerSlot >= 24 && this.playerSlot <= 30) {
			drawImageClippedX(graphics, this.charsMoveImage, this.walkFrames[0][3], 22, this.FRAMES[this.playerSlot][0], this.FRAMES[this.playerSlot][1]);
		}

		// Copying the slot into walkX and walkY here gives the next walk its start, since pollKeys
		// has already moved playerSlot to the target.
		this.walkX = this.FRAMES[this.playerSlot][0];
		this.walkY = this.FRAMES[this.playerSlot][1];
	}

	/**
	 * Moves the sprite 5, 5, 5 and then 6 pixels over four frames, 21 in all, the spacing of
	 * FRAMES; after the fourth frame battleState returns to 0 and the next frame snaps the sprite
	 * onto the new slot.
	 */
	private void drawWalk(Graphics graphics) {
		// The position step is applied before drawing, and walkFrame 3 is the last frame of the
		// walk.
		if (this.walkFrame == 3) {
			this.battleState = 0;
			if (this.moveDirection == 1) {
				this.walkX += 6;
			} else if (this.moveDirection == 3) {
				this.walkX -= 6;
			} else if (this.moveDirection == 2) {
				this.walkY += 6;
			} else if (this.moveDirection == 4) {
				this.walkY -= 6;
			}
		} else {
			if (this.moveDirection == 1) {
				this.walkX += 5;
			} else {
				if (this.moveDirection == 3) {
					this.walkX -= 5;
				} else {
					if (this.moveDirection == 2) {
						this.walkY += 5;
					} else {
						if (this.moveDirection == 4) {
							this.walkY -= 5;
						}
					}
				}
			}
		}

		// Horizontal walks hop: even frames are drawn 4 pixels higher.
		if (this.moveDirection % 2 == 1) {
			if (this.moveDirection == 1) {
				drawImageClippedX(graphics, this.charsMoveImage, this.walkFrames[0][this.walkFrame], 22, this.walkX, this.walkFrame % 2 == 0 ? this.walkY - 4 : this.walkY);
			} else {
				drawImageClippedX(graphics, this.charsMoveFlipped, this.walkFrames[2][this.walkFrame], 22, this.walkX, this.walkFrame % 2 == 0 ? this.walkY - 4 : this.walkY);
			}
		} else {
			drawImageClippedX(graphics, this.charsMoveImage, this.walkFrames[1][this.walkFrame], 22, this.walkX, this.walkY);
		}

		// Advanced after drawing, so it is back at 0 when the walk ends.
		this.walkFrame = (byte)(++this.walkFrame % 4);

	}

	/**
	 * Draws the current batch of incoming darts, turn to lastShot. While shooting, each shooter is
	 * drawn at its slot in a throw frame picked by attackPhase; afterwards the shooter stands and
	 * its dart in shotState advances by stepSize along the path set by its kind and aim, setting
	 * arrowHit once a coordinate crosses a flight bound.
	 */
	private void drawFlyingArrows(Graphics graphics) {
		for (byte i = (byte)this.turn; i <= this.lastShot; i++) {
			if (this.shooting) {
				if (this.attackPhase != 5) {
					if (this.shotState[i][0] == 1 || this.shotState[i][0] == 3) {
						drawImageClippedX(graphics, this.charsTouzhiImage, this.throwFrames[0][this.attackPhase], 24, Integer.parseInt(this.shotLog[i][1]), Integer.parseInt(this.shotLog[i][2]));
					} else if (this.shotState[i][0] == 2 || this.shotState[i][0] == 6 || this.shotState[i][0] == 7) {
						drawImageClippedX(graphics, this.charsTouzhiImage, this.throwFrames[1][this.attackPhase], 24, Integer.parseInt(this.shotLog[i][1]), Integer.parseInt(this.shotLog[i][2]));
					} else {
						if (this.shotState[i][0] == 4 || this.shotState[i][0] == 5 || this.shotState[i][0] == 8) {
							drawImageClippedX(graphics, this.touzhiFlipped, this.throwFrames[2][this.attackPhase], 24, Integer.parseInt(this.shotLog[i][1]), Integer.parseInt(this.shotLog[i][2]));
						}
					}
				}
			} else {
				if (this.shotState[i][0] == 1 || this.shotState[i][0] == 3) {
					drawImageClippedX(graphics, this.charsMoveImage, 3, 22, Integer.parseInt(this.shotLog[i][1]), Integer.parseInt(this.shotLog[i][2]));
				} else if (this.shotState[i][0] == 2 || this.shotState[i][0] == 6 || this.shotState[i][0] == 7) {
					drawImageClippedX(graphics, this.charsMoveFlipped, 5, 22, Integer.parseInt(this.shotLog[i][1]), Integer.parseInt(this.shotLog[i][2]));
				} else if (this.shotState[i][0] == 4 || this.shotState[i][0] == 5 || this.shotState[i][0] == 8) {
					drawImageClippedX(graphics, this.charsMoveImage, 0, 22, Integer.parseInt(this.shotLog[i][1]), Integer.parseInt(this.shotLog[i][2]));
				}
				if (this.shotState[i][0] == 5) {
					// Images turned by 90 or 270 degrees have their frames stacked vertically, so
					// they are cut with drawImageClippedY, while the other turns use
					// drawImageClippedX. Corner kinds 5 to 8 ignore the aim column.
					drawImageClippedY(graphics, this.zhuziRot270, 0, 20, this.shotState[i][1] += this.stepSize, this.shotState[i][2] += this.stepSize);
					if (this.shotState[i][1] >= this.flyRight) {
						this.arrowHit[i] = true;
					}
				} else if (this.shotState[i][0] == 6) {
					drawImageClippedX(graphics, this.zhuziImage, 1, 20, this.shotState[i][1] -= this.stepSize, this.shotState[i][2] += this.stepSize);
					if (this.shotState[i][1] <= this.flyLeft) {
						this.arrowHit[i] = true;
					}
				} else if (this.shotState[i][0] == 7) {
					drawImageClippedY(graphics, this.zhuziRot90, 1, 20, this.shotState[i][1] -= this.stepSize, this.shotState[i][2] -= this.stepSize);
					if (this.shotState[i][1] <= this.flyLeft) {
						this.arrowHit[i] = true;
					}
				} else if (this.shotState[i][0] == 8) {
					drawImageClippedX(graphics, this.zhuziRot180, 0, 20, this.shotState[i][1] += this.stepSize, this.shotState[i][2] -= this.stepSize);
					if (this.shotState[i][1] >= this.flyRight) {
						this.arrowHit[i] = true;
					}
				} else if (this.shotState[i][0] == 1) {
					// Edge kinds read column 3 of shotState, the aim: 0 straight across, 1 and 2
					// the diagonals, each with its own bound check.
					if (this.shotState[i][3] == 0) {
						drawImageClippedX(graphics, this.zhuziImage, 0, 20, this.shotState[i][1], this.shotState[i][2] += this.stepSize);
						if (this.shotState[i][2] >= this.flyBottom) {
							this.arrowHit[i] = true;
						}
					} else if (this.shotState[i][3] == 1) {
						drawImageClippedX(graphics, this.zhuziImage, 1, 20, this.shotState[i][1] -= this.stepSize, this.shotState[i][2] += this.stepSize);
						if (this.shotState[i][1] <= this.flyLeft) {
							this.arrowHit[i] = true;
						}
					} else if (this.shotState[i][3] == 2) {
						drawImageClippedY(graphics, this.zhuziRot270, 0, 20, this.shotState[i][1] += this.stepSize, this.shotState[i][2] += this.stepSize);
						if (this.shotState[i][1] >= this.flyRight) {
							this.arrowHit[i] = true;
						}
					}
				} else if (this.shotState[i][0] == 2) {
					if (this.shotState[i][3] == 0) {
						drawImageClippedY(graphics, this.zhuziRot90, 0, 20, this.shotState[i][1] -= this.stepSize, this.shotState[i][2]);
						if (this.shotState[i][1] <= this.flyLeft) {
							this.arrowHit[i] = true;
						}
					} else if (this.shotState[i][3] == 1) {
						drawImageClippedY(graphics, this.zhuziRot90, 1, 20, this.shotState[i][1] -= this.stepSize, this.shotState[i][2] -= this.stepSize);
						if (this.shotState[i][2] <= this.flyTop) {
							this.arrowHit[i] = true;
						}
					} else if (this.shotState[i][3] == 2) {
						drawImageClippedX(graphics, this.zhuziImage, 1, 20, this.shotState[i][1] -= this.stepSize, this.shotState[i][2] += this.stepSize);
						if (this.shotState[i][2] >= this.flyBottom) {
							this.arrowHit[i] = true;
						}
					}
				} else if (this.shotState[i][0] == 3) {
					if (this.shotState[i][3] == 0) {
						drawImageClippedX(graphics, this.zhuziRot180, 1, 20, this.shotState[i][1], this.shotState[i][2] -= this.stepSize);
						if (this.shotState[i][2] <= this.flyTop) {
							this.arrowHit[i] = true;
						}
					} else if (this.shotState[i][3] == 1) {
						drawImageClippedY(graphics, this.zhuziRot90, 1, 20, this.shotState[i][1] -= this.stepSize, this.shotState[i][2] -= this.stepSize);
						if (this.shotState[i][1] <= this.flyLeft) {
							this.arrowHit[i] = true;
						}
					} else if (this.shotState[i][3] == 2) {
						drawImageClippedX(graphics, this.zhuziRot180, 0, 20, this.shotState[i][1] += this.stepSize, this.shotState[i][2] -= this.stepSize);
						if (this.shotState[i][1] >= this.flyRight) {
							this.arrowHit[i] = true;
						}
					}
				} else if (this.shotState[i][0] == 4) {
					if (this.shotState[i][3] == 0) {
						drawImageClippedY(graphics, this.zhuziRot270, 1, 20, this.shotState[i][1] += this.stepSize, this.shotState[i][2]);
						if (this.shotState[i][1] >= this.flyRight) {
							this.arrowHit[i] = true;
						}
					} else if (this.shotState[i][3] == 1) {
						drawImageClippedX(graphics, this.zhuziRot180, 0, 20, this.shotState[i][1] += this.stepSize, this.shotState[i][2] -= this.stepSize);
						if (this.shotState[i][2] <= this.flyTop) {
							this.arrowHit[i] = true;
						}
					} else if (this.shotState[i][3] == 2) {
						drawImageClippedY(graphics, this.zhuziRot270, 0, 20, this.shotState[i][1] += this.stepSize, this.shotState[i][2] += this.stepSize);
						if (this.shotState[i][2] >= this.flyBottom) {
							this.arrowHit[i] = true;
						}
					}
				}

			}
		}
	}

	/**
	 * Drives the incoming darts each dodge frame: it checks whether the whole batch has finished,
	 * moves on to the next batch or to the win picture, advances the throw phase and then draws
	 * the darts. Surviving every dart is a win.
	 */
	private void updateIncomingDarts(Graphics graphics) {
		// 判断当前一批竹箭是否都已飞完
		if (this.lastShot <= this.totalShots) {
			// batchDone ends true only if every dart in the batch has arrowHit set; the loop stops
			// at the first one still flying.
			for (byte i = (byte)this.turn; i <= this.lastShot; i++) {
				if (this.arrowHit[i]) {
					this.batchDone = true;
				} else {
					this.batchDone = false;
					break;
				}
			}
			if (this.batchDone) {
				// The batch just finished was the last, so the player survived every dart.
				if (this.lastShot == this.totalShots) {
					this.controller.setWaiting(true);
					// The battle sheets are dropped and collected before the result images load,
					// so both sets are never held at once.
					try {
						this.charsMoveImage = null;
						this.charsMoveFlipped = null;
						this.charsDuobiImage = null;
						this.duobiFlipped = null;
						this.charsTouzhiImage = null;
						this.touzhiFlipped = null;
						this.zhuziImage = null;
						this.zhuziRot180 = null;
						this.zhuziRot90 = null;
						this.zhuziRot270 = null;
						this.attackArrowImage = null;
						this.sleeveImage = null;

						System.gc();
						this.winImage = Image.createImage("/gamesm/win.png");
						this.winLoseGsImage = Image.createImage("/gamesm/wlgs.png");

						this.bloodImage = Image.createImage("/gamesm/blood.png");
						this.bloodstainImage = Image.createImage("/gamesm/bloodstain.png");
						this.drumImage = Image.createImage("/gamesm/drum.png");
						this.drumFlipped = Image.createImage(this.drumImage, 0, 0, this.drumImage.getWidth(), this.drumImage.getHeight(), Sprite.TRANS_MIRROR);
						this.jhxeImage = Image.createImage("/gamesm/jhxe.png");
						this.sleeveImage = Image.createImage("/gamesm/sleeve.png");
						this.sleeveFlipped = Image.createImage(this.sleeveImage, 0, 0, this.sleeveImage.getWidth(), this.sleeveImage.getHeight(), Sprite.TRANS_MIRROR);
						// These 24-entry tables are indexed by loseFrame; -1 entries draw nothing.
						this.piercedFrames = new byte[]{0, 1, 2, 1, 2, 3, 3, 3, 4, 4, 4, 4,
												 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
						this.bloodFrameIdx = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, 0, 1, 0, 1,
												  0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1};
						this.bloodstainFrameIdx = new byte[]{-1, -1, -1, -1, -1, 0, 1, 1, 1, 1, 1, 1, 1,
														 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

					} catch (IOException e) {
						e.printStackTrace();
					}
					this.battleState = 5;
					return;
				} else {
					// Example with 25 darts: SM-SETTLED starts with 1 to 10; since 15 remain the
					// next batch is 11 to 20, then 21 to 25 since only 5 remain, and when 25
					// finishes the branch above wins. With a multiple of 10, such as 20, each step
					// simply adds 10.
					if (this.totalShots > 10) {
						if (this.totalShots % 10 == 0) {
							this.turn += 10;
							this.lastShot += 10;
						} else if (this.totalShots - this.lastShot < 10) {
							this.turn += 10;
							this.lastShot += this.totalShots - this.lastShot;
						} else {
							this.lastShot += 10;
							this.turn += 10;
						}
					} else {
						this.lastShot = this.totalShots;
					}
					this.batchDone = false;
					this.shooting = true;
				}
			}

			// attackPhase runs 3, 4 and then 5, which ends the throw: from 2 the next frames draw
			// throw poses 3 and 4, then the darts start moving with the phase back at 2 for the
			// next batch.
			this.attackPhase = (byte)(++this.attackPhase % 6);
			if (this.attackPhase == 5) {
				this.shooting = false;
				this.attackPhase = 2;
			}

			this.drawFlyingArrows(graphics);

		} else {
			// 本轮结束

			this.controller.setWaiting(true);
			try {
				this.charsMoveImage = null;
				this.charsMoveFlipped = null;
				this.charsDuobiImage = null;
				this.duobiFlipped = null;
				this.charsTouzhiImage = null;
				this.touzhiFlipped = null;
				this.zhuziImage = null;
				this.zhuziRot180 = null;
				this.zhuziRot90 = null;
				this.zhuziRot270 = null;
				this.attackArrowImage = null;
				this.sleeveImage = null;

				System.gc();
				this.winImage = Image.createImage("/gamesm/win.png");
				this.winLoseGsImage = Image.createImage("/gamesm/wlgs.png");

				this.bloodImage = Image.createImage("/gamesm/blood.png");
				this.bloodstainImage = Image.createImage("/gamesm/bloodstain.png");
				this.drumImage = Image.createImage("/gamesm/drum.png");
				this.drumFlipped = Image.createImage(this.drumImage, 0, 0, this.drumImage.getWidth(), this.drumImage.getHeight(), Sprite.TRANS_MIRROR);
				this.jhxeImage = Image.createImage("/gamesm/jhxe.png");
				this.sleeveImage = Image.createImage("/gamesm/sleeve.png");
				this.sleeveFlipped = Image.createImage(this.sleeveImage, 0, 0, this.sleeveImage.getWidth(), this.sleeveImage.getHeight(), Sprite.TRANS_MIRROR);
				this.piercedFrames = new byte[]{0, 1, 2, 1, 2, 3, 3, 3, 4, 4, 4, 4,
												 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
				this.bloodFrameIdx = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, 0, 1, 0, 1,
												  0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1};
				this.bloodstainFrameIdx = new byte[]{-1, -1, -1, -1, -1, 0, 1, 1, 1, 1, 1, 1, 1,
														 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

			} catch (IOException e) {
				e.printStackTrace();
			}
			this.battleState = 5;
		}
	}

	/**
	 * Moves the player's own arrow flightStep pixels per axis each frame along the path of its
	 * attackKind and aimDirection. When it crosses a flight bound, the laid line is stored at
	 * arrowCount from the slot geometry rather than the arrow's end point, a sleeve frame is drawn
	 * there and battleState returns to 0.
	 */
	private void updateArrowFlight(Graphics graphics) {

		// Example: a kind-5 arrow from slot 1 at (4, 0) moves to (24, 20), (44, 40) and so on; at
		// x 144, past flyRight 140, the line from (25, rowOffset) to (150, 125 + rowOffset) is
		// stored.
		if (this.attackKind == 5) {
			drawImageClippedY(graphics, this.zhuziRot270, 0, 20, this.projX += this.flightStep, this.projY += this.flightStep);
			if (this.projX >= this.flyRight) {
				this.battleState = 0;
				this.lineStarts[this.arrowCount][0] = 25;
				this.lineStarts[this.arrowCount][1] = this.rowOffset;
				this.lineEnds[this.arrowCount][0] = 150;
				this.lineEnds[this.arrowCount][1] = (short)(125 + this.rowOffset);
				drawImageClippedX(graphics, this.sleeveImage, 4, 34, this.projX, this.projY);
			}
		} else if (this.attackKind == 6) {
			drawImageClippedX(graphics, this.zhuziImage, 1, 20, this.projX -= this.flightStep, this.projY += this.flightStep);
			if (this.projX <= this.flyLeft) {
				this.battleState = 0;
				this.lineStarts[this.arrowCount][0] = 150;
				this.lineStarts[this.arrowCount][1] = this.rowOffset;
				this.lineEnds[this.arrowCount][0] = 25;
				this.lineEnds[this.arrowCount][1] = (short)(125 + this.rowOffset);
				drawImageClippedX(graphics, this.sleeveImage, 4, 34, this.projX, this.projY);
			}
		} else if (this.attackKind == 7) {
			drawImageClippedY(graphics, this.zhuziRot90, 1, 20, this.projX -= this.flightStep, this.projY -= this.flightStep);
			if (this.projX <= this.flyLeft) {
				this.battleState = 0;
				this.lineStarts[this.arrowCount][0] = 150;
				this.lineStarts[this.arrowCount][1] = (short)(this.screenHeight - 20 - this.bottomBarHeight);
				this.lineEnds[this.arrowCount][0] = 25;
				this.lineEnds[this.arrowCount][1] = (short)(this.rowOffset + 22);
				drawImageClippedX(graphics, this.sleeveImage, 4, 34, this.projX, this.projY);
			}
		} else if (this.attackKind == 8) {
			drawImageClippedX(graphics, this.zhuziRot180, 0, 20, this.projX += this.flightStep, this.projY -= this.flightStep);
			if (this.projX >= this.flyRight) {
				this.battleState = 0;
				this.lineStarts[this.arrowCount][0] = 25;
				this.lineStarts[this.arrowCount][1] = (short)(this.screenHeight - 20 - this.bottomBarHeight);
				this.lineEnds[this.arrowCount][0] = 150;
				this.lineEnds[this.arrowCount][1] = (short)(this.rowOffset + 22);
				drawImageClippedX(graphics, this.sleeveImage, 4, 34, this.projX, this.projY);
			}
		} else if (this.attackKind == 1) {
			if (this.aimDirection == 0) {
				drawImageClippedX(graphics, this.zhuziImage, 0, 20, this.projX, this.projY += this.flightStep);
				if (this.projY >= this.flyBottom) {
					this.battleState = 0;
					this.lineStarts[this.arrowCount][0] = (short)(this.FRAMES[this.playerSlot][0] + 11);
					this.lineStarts[this.arrowCount][1] = this.rowOffset;
					this.lineEnds[this.arrowCount][0] = (short)(this.FRAMES[this.playerSlot][0] + 11);
					this.lineEnds[this.arrowCount][1] = (short)(this.screenHeight - 20 - this.bottomBarHeight);
					drawImageClippedX(graphics, this.sleeveImage, 4, 34, this.projX, this.projY);
				}
			} else if (this.aimDirection == 1) {
				drawImageClippedX(graphics, this.zhuziImage, 1, 20, this.projX -= this.flightStep, this.projY += this.flightStep);
				if (this.projX <= this.flyLeft) {
					this.battleState = 0;
					this.lineStarts[this.arrowCount][0] = (short)(this.FRAMES[this.playerSlot][0] + 11);
					this.lineStarts[this.arrowCount][1] = this.rowOffset;
					this.lineEnds[this.arrowCount][0] = 25;
					this.lineEnds[this.arrowCount][1] = (short)(this.FRAMES[this.playerSlot][0] + 11 - 4 + this.topOffset);
					drawImageClippedX(graphics, this.sleeveImage, 4, 34, this.projX, this.projY);
				}
			} else if (this.aimDirection == 2) {
				drawImageClippedY(graphics, this.zhuziRot270, 0, 20, this.projX += this.flightStep, this.projY += this.flightStep);
				if (this.projX >= this.flyRight) {
					this.battleState = 0;
					this.lineStarts[this.arrowCount][0] = (short)(this.FRAMES[this.playerSlot][0] + 11);
					this.lineStarts[this.arrowCount][1] = this.rowOffset;
					this.lineEnds[this.arrowCount][0] = 150;
					this.lineEnds[this.arrowCount][1] = (short)(this.screenWidth - (this.FRAMES[this.playerSlot][0] + 11) - 5 + this.topOffset);
					drawImageClippedX(graphics, this.sleeveImage, 4, 34, this.projX, this.projY);
				}
			}
		} else if (this.attackKind == 2) {
			if (this.aimDirection != 0) {
				if (this.aimDirection == 1) {
					drawImageClippedY(graphics, this.zhuziRot90, 1, 20, this.projX -= this.flightStep, this.projY -= this.flightStep);
					if (this.projY <= this.flyTop) {
						this.battleState = 0;
						this.lineStarts[this.arrowCount][0] = 150;
						this.lineStarts[this.arrowCount][1] = (short)(this.FRAMES[this.playerSlot][1] + 11);
						if (this.playerSlot != 15) {
							this.lineEnds[this.arrowCount][0] = (short)(this.screenWidth - (this.FRAMES[this.playerSlot][1] + 11) + this.topOffset - 5);
							this.lineEnds[this.arrowCount][1] = this.rowOffset;
						} else {
							this.lineEnds[this.arrowCount][0] = 25;
							this.lineEnds[this.arrowCount][1] = (short)(this.rowOffset + 12);
						}
						drawImageClippedX(graphics, this.sleeveImage, 4, 34, this.projX, this.projY);
					}
				} else if (this.aimDirection == 2) {
					drawImageClippedX(graphics, this.zhuziImage, 1, 20, this.projX -= this.flightStep, this.projY += this.flightStep);
					if (this.projY >= this.flyBottom) {
						this.battleState = 0;
						this.lineStarts[this.arrowCount][0] = 150;
						this.lineStarts[this.arrowCount][1] = (short)(this.FRAMES[this.playerSlot][1] + 11);
						if (this.playerSlot != 9) {
							this.lineEnds[this.arrowCount][0] = (short)(this.screenWidth - (this.screenHeight - 20 - this.bottomBarHeight - this.FRAMES[this.playerSlot][1] + 11) - 2);
							this.lineEnds[this.arrowCount][1] = (short)(this.screenHeight - 20 - this.bottomBarHeight - 2);
						} else {
							this.lineEnds[this.arrowCount][0] = 25;
							this.lineEnds[this.arrowCount][1] = (short)(this.screenHeight - 20 - this.bottomBarHeight - 11);
						}
						drawImageClippedX(graphics, this.sleeveImage, 4, 34, this.projX, this.projY);
					}
				}
			} else {
				drawImageClippedY(graphics, this.zhuziRot90, 0, 20, this.projX -= this.flightStep, this.projY);
				if (this.projX <= this.flyLeft) {
					this.battleState = 0;
					this.lineStarts[this.arrowCount][0] = this.FRAMES[this.playerSlot][0];
					this.lineStarts[this.arrowCount][1] = (short)(this.FRAMES[this.playerSlot][1] + 11);
					this.lineEnds[this.arrowCount][0] = 25;
					this.lineEnds[this.arrowCount][1] = (short)(this.FRAMES[this.playerSlot][1] + 11);
					drawImageClippedX(graphics, this.sleeveImage, 4, 34, this.projX, this.projY);
				}
			}
		} else if (this.attackKind == 3) {
			if (this.aimDirection == 0) {
				drawImageClippedX(graphics, this.zhuziRot180, 1, 20, this.projX, this.projY -= this.flightStep);
				if (this.projY <= this.flyTop) {
					this.battleState = 0;
					this.lineStarts[this.arrowCount][0] = (short)(this.FRAMES[this.playerSlot][0] + 11);
					this.lineStarts[this.arrowCount][1] = this.FRAMES[this.playerSlot][1];
					this.lineEnds[this.arrowCount][0] = (short)(this.FRAMES[this.playerSlot][0] + 11);
					this.lineEnds[this.arrowCount][1] = this.rowOffset;
					drawImageClippedX(graphics, this.sleeveImage, 4, 34, this.projX, this.projY);
				}
			} else if (this.aimDirection == 1) {
				drawImageClippedY(graphics, this.zhuziRot90, 1, 20, this.projX -= this.flightStep, this.projY -= this.flightStep);
				if (this.projX <= this.flyLeft) {
					this.battleState = 0;
					this.lineStarts[this.arrowCount][0] = (short)(this.FRAMES[this.playerSlot][0] + 11);
					this.lineStarts[this.arrowCount][1] = this.FRAMES[this.playerSlot][1];
					this.lineEnds[this.arrowCount][0] = 25;
					this.lineEnds[this.arrowCount][1] = (short)(this.screenHeight - (this.FRAMES[this.playerSlot][0] + 11) - 15);
					drawImageClippedX(graphics, this.sleeveImage, 4, 34, this.projX, this.projY);
				}
			} else if (this.aimDirection == 2) {
				drawImageClippedX(graphics, this.zhuziRot180, 0, 20, this.projX += this.flightStep, this.projY -= this.flightStep);
				if (this.projX >= this.flyRight) {
					this.battleState = 0;
					this.lineStarts[this.arrowCount][0] = (short)(this.FRAMES[this.playerSlot][0] + 11);
					this.lineStarts[this.arrowCount][1] = this.FRAMES[this.playerSlot][1];
					this.lineEnds[this.arrowCount][0] = 150;
					this.lineEnds[this.arrowCount][1] = (short)(this.screenHeight - 20 - this.bottomBarHeight - (this.screenWidth - (this.FRAMES[this.playerSlot][0] + 11) - 26));
					drawImageClippedX(graphics, this.sleeveImage, 4, 34, this.projX, this.projY);
				}
			}
		} else if (this.attackKind == 4) {
			if (this.aimDirection == 0) {
				drawImageClippedY(graphics, this.zhuziRot270, 1, 20, this.projX += this.flightStep, this.projY);
				if (this.projX >= this.flyRight) {
					this.battleState = 0;
					this.lineStarts[this.arrowCount][0] = (short)(this.FRAMES[this.playerSlot][0] + 21);
					this.lineStarts[this.arrowCount][1] = (short)(this.FRAMES[this.playerSlot][1] + 11);
					this.lineEnds[this.arrowCount][0] = 150;
					this.lineEnds[this.arrowCount][1] = (short)(this.FRAMES[this.playerSlot][1] + 11);
					drawImageClippedX(graphics, this.sleeveImage, 4, 34, this.projX, this.projY);
				}
			} else if (this.aimDirection == 1) {
				drawImageClippedX(graphics, this.zhuziRot180, 0, 20, this.projX += this.flightStep, this.projY -= this.flightStep);
				if (this.projY <= this.flyTop) {
					this.battleState = 0;
					this.lineStarts[this.arrowCount][0] = (short)(this.FRAMES[this.playerSlot][0] + 21 + 1);
					this.lineStarts[this.arrowCount][1] = (short)(this.FRAMES[this.playerSlot][1] + 11);
					if (this.playerSlot != 24) {
						this.lineEnds[this.arrowCount][0] = (short)(this.FRAMES[this.playerSlot][1] + 11 - 21 + 25 - this.topOffset);
						this.lineEnds[this.arrowCount][1] = this.rowOffset;
					} else {
						this.lineEnds[this.arrowCount][0] = 150;
						this.lineEnds[this.arrowCount][1] = (short)(this.rowOffset + 12);
					}
					drawImageClippedX(graphics, this.sleeveImage, 4, 34, this.projX, this.projY);
				}
			} else if (this.aimDirection == 2) {
				drawImageClippedY(graphics, this.zhuziRot270, 0, 20, this.projX += this.flightStep, this.projY += this.flightStep);
				if (this.projY >= this.flyBottom) {
					this.battleState = 0;
					this.lineStarts[this.arrowCount][0] = (short)(this.FRAMES[this.playerSlot][0] + 21 + 1);
					this.lineStarts[this.arrowCount][1] = (short)(this.FRAMES[this.playerSlot][1] + 11);
					if (this.playerSlot != 30) {
						this.lineEnds[this.arrowCount][0] = (short)(this.screenHeight - 40 - this.FRAMES[this.playerSlot][1] + 11 - 21 + 25 - 3);
						this.lineEnds[this.arrowCount][1] = (short)(this.screenHeight - 20 - this.bottomBarHeight - 2);
					} else {
						this.lineEnds[this.arrowCount][0] = 150;
						this.lineEnds[this.arrowCount][1] = (short)(this.screenHeight - 20 - this.bottomBarHeight - 11);
					}
					drawImageClippedX(graphics, this.sleeveImage, 4, 34, this.projX, this.projY);
				}
			}
		}

		// Once laid arrows equal the allowance and the last one has landed, the layout is sent at
		// once and the screen waits; turn is reset to 1 and the dodger starts idle.
		if (this.arrowCount == Integer.parseInt(this.arrowResults[0]) && this.battleState == 0) {
			this.shooting = true;
			this.attackPhase = 2;

			this.projX = 0;
			this.projY = 0;
			this.lobbyState = 2;
			this.frameCounter = 0;
			this.screenState = 11;
			this.controller.setWaiting(true);
			this.nextRequest = 1;
			this.sendNextRequest();
			this.turn = 1;
			this.dodgeIdle = true;
		}
	}

	/**
	 * Plays the throw: while shooting, the throw pose for the facing is drawn and the arrow starts
	 * moving from phase 3; when the phase reaches 5 the throw ends and the standing player is
	 * drawn while the arrow keeps flying.
	 */
	private void drawThrow(Graphics graphics) {
		if (this.attackPhase == 5) {
			this.attackPhase = 2;
			this.shooting = false;
		}
		if (this.shooting) {
			if (this.attackKind == 1 || this.attackKind == 3) {
				drawImageClippedX(graphics, this.charsTouzhiImage, this.throwFrames[0][this.attackPhase], 24, this.FRAMES[this.playerSlot][0], this.FRAMES[this.playerSlot][1]);
			} else {
				if (this.attackKind == 2 || this.attackKind == 6 || this.attackKind == 7) {
					drawImageClippedX(graphics, this.charsTouzhiImage, this.throwFrames[1][this.attackPhase], 24, this.FRAMES[this.playerSlot][0], this.FRAMES[this.playerSlot][1]);
				} else {
					if (this.attackKind == 4 || this.attackKind == 5 || this.attackKind == 8) {
						drawImageClippedX(graphics, this.touzhiFlipped, this.throwFrames[2][this.attackPhase], 24, this.FRAMES[this.playerSlot][0], this.FRAMES[this.playerSlot][1]);
					}
				}
			}
			if (this.attackPhase > 2) {
				this.updateArrowFlight(graphics);
			}
			this.attackPhase = (byte)(++this.attackPhase % 6);
		} else {
			this.drawCharacterSprite(graphics, 1);
			this.updateArrowFlight(graphics);
		}
	}

	/**
	 * Runs the dodge phase: first a countdown, then the incoming darts with a hit test against the
	 * dodger, then the dodger sprite.
	 */
	private void drawDodgeBattle(Graphics graphics) {
		// The countdown starts at 39 and loses one per frame, showing timer / 10 as 3, 2, 1, 0;
		// darts start on the frame after it reaches 0.
		if (this.timer < 1) {
			this.updateIncomingDarts(graphics);
			for (byte i = (byte)this.turn; i <= this.lastShot; i++) {
				// The first dart whose 8 by 5 box meets the dodger's loses the game: the battle
				// sheets are swapped for the result images, including the pierced sprite, and
				// battleState becomes 6.
				if (Tokenizer.intersects(this.shotState[i][1], this.shotState[i][2], 8, 5, this.dodgeX, this.dodgeY, 8, 5)) {
					try {
						this.charsMoveImage = null;
						this.charsMoveFlipped = null;
						this.charsDuobiImage = null;
						this.duobiFlipped = null;
						this.charsTouzhiImage = null;
						this.touzhiFlipped = null;
						this.zhuziImage = null;
						this.zhuziRot180 = null;
						this.zhuziRot90 = null;
						this.zhuziRot270 = null;
						this.attackArrowImage = null;
						this.sleeveImage = null;
						System.gc();
						this.charsBzzImage = Image.createImage("/gamesm/charsbzz.png");
						this.winImage = Image.createImage("/gamesm/win.png");
						this.winLoseGsImage = Image.createImage("/gamesm/wlgs.png");

						this.bloodImage = Image.createImage("/gamesm/blood.png");
						this.bloodstainImage = Image.createImage("/gamesm/bloodstain.png");
						this.drumImage = Image.createImage("/gamesm/drum.png");
						this.drumFlipped = Image.createImage(this.drumImage, 0, 0, this.drumImage.getWidth(), this.drumImage.getHeight(), Sprite.TRANS_MIRROR);
						this.jhxeImage = Image.createImage("/gamesm/jhxe.png");
						this.sleeveImage = Image.createImage("/gamesm/sleeve.png");
						this.sleeveFlipped = Image.createImage(this.sleeveImage, 0, 0, this.sleeveImage.getWidth(), this.sleeveImage.getHeight(), Sprite.TRANS_MIRROR);

						this.piercedFrames = new byte[]{0, 1, 2, 1, 2, 3, 3, 3, 4, 4, 4, 4,
														 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
						this.bloodFrameIdx = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, 0, 1, 0, 1,
														  0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1};
						this.bloodstainFrameIdx = new byte[]{-1, -1, -1, -1, -1, 0, 1, 1, 1, 1, 1, 1, 1,
																 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

					} catch (IOException e) {
						e.printStackTrace();
					}
					this.battleState = 6;
					this.controller.setWaiting(true);
					return;
				}
			}
		} else {
			graphics.setColor(37, 152, 87);
			// timer-- shows the value before the decrement, and the banner is hidden on the frame
			// it drops to 1.
			graphics.drawString(new StringBuffer("准备躲避:").append(Integer.toString((this.timer-- / 10))).toString(), this.screenWidth / 2, this.screenHeight - 52, Graphics.BOTTOM | Graphics.HCENTER);
			if (this.timer == 1) {
				this.bannerVisible = false;
			}

		}
		// updateIncomingDarts may already have switched to the win state, so the dodger is drawn
		// only while still dodging.
		if (this.battleState == 4) {
			// Idle: one frame of pose 2 right after moving, then standing pose 3 with animStep
			// reset so the next walk starts from its first frame.
			if (this.dodgeIdle) {

				if (this.dodgeMoved) {
					drawImageClippedX(graphics, this.charsDuobiImage, 2, 18, this.dodgeX, this.dodgeY);
					this.dodgeMoved = false;
				} else {
					drawImageClippedX(graphics, this.charsDuobiImage, 3, 18, this.dodgeX, this.dodgeY);
					this.animStep = 0;
				}
				return;
			}

			// Exact two-key combinations pick the diagonal facing; otherwise the last
			// moveDirection decides, even values being vertical.
			if (this.nCurrKeys == (UP_PRESSED | RIGHT_PRESSED) || this.nCurrKeys == (DOWN_PRESSED | RIGHT_PRESSED)) {
				drawImageClippedX(graphics, this.duobiFlipped, this.dodgeFrames[2][this.animStep], 18, this.dodgeX, this.dodgeY);
			} else if (this.nCurrKeys == (UP_PRESSED | LEFT_PRESSED) || this.nCurrKeys == (DOWN_PRESSED | LEFT_PRESSED)) {
				drawImageClippedX(graphics, this.charsDuobiImage, this.dodgeFrames[1][this.animStep], 18, this.dodgeX, this.dodgeY);
			} else if (this.moveDirection % 2 == 0) {
				drawImageClippedX(graphics, this.charsDuobiImage, this.dodgeFrames[0][this.animStep], 18, this.dodgeX, this.dodgeY);
			} else if (this.moveDirection == 3) {
				drawImageClippedX(graphics, this.charsDuobiImage, this.dodgeFrames[1][this.animStep], 18, this.dodgeX, this.dodgeY);
			} else {
				drawImageClippedX(graphics, this.duobiFlipped, this.dodgeFrames[2][this.animStep], 18, this.dodgeX, this.dodgeY);
			}
			// animStep goes 0, 1, 2, 1, 2 and so on, so 0 is only the first frame of a walk.
			if (this.animStep == 0) {
				this.animStep = 1;
			} else {
				if (this.animStep == 1) {
					this.animStep = 2;
				} else {
					if (this.animStep == 2) {
						this.animStep = 1;
					}

				}
			}

		}
	}

	/**
	 * Plays the win picture for 25 frames, then frees its images, reports "1" with request 2 and
	 * waits in lobby state 3 with battleState 7.
	 */
	private void drawWinAnimation(Graphics graphics) {
		this.resultFrame = (byte)(++this.resultFrame % 120);
		if (this.resultFrame > 25) {
			this.controller.setWaiting(true);
			this.winImage = null;
			this.winLoseGsImage = null;
			this.bloodImage = null;
			this.bloodstainImage = null;
			this.drumImage = null;
			this.drumFlipped = null;
			this.jhxeImage = null;
			this.sleeveImage = null;

			this.piercedFrames = null;
			this.bloodFrameIdx = null;
			this.bloodstainFrameIdx = null;
			System.gc();
			this.arrowResults[0] = "1";
			this.nextRequest = 2;
			this.sendNextRequest();
			this.frameCounter = 0;
			this.screenState = 11;
			this.lobbyState = 3;
			this.battleState = 7;
			return;
		}
		// The title grows one 40-pixel tile per frame: winFrame 0 to 3 draws tiles 0 up to
		// winFrame.
		for (byte i = 0; i <= this.winFrame; i++) {
			drawImageClippedX(graphics, this.winLoseGsImage, i, 40, this.introX + i * 40, this.introY);
		}


		this.winFrame = (byte)(++this.winFrame % 4);

		graphics.setColor(0, 49, 49);
		graphics.fillArc(this.screenWidth / 2 - 7, this.introY + 83, 16, 9, 0, 360);
		// drumFrame cycles five poses, drawing the shadows before or after the drums depending on
		// the pose.
		if (this.drumFrame == 0) {
			drawImageClippedX(graphics, this.drumImage, 0, 25, this.introX + 10, this.introY + 57);
			drawImageClippedX(graphics, this.drumFlipped, 0, 25, this.screenWidth - 25 - 23, this.introY + 57);
			drawImageClippedX(graphics, this.winImage, 0, 23, this.screenWidth / 2 - 10, this.introY + 50);
			graphics.fillArc(this.introX + 15, this.introY + 57 + 29, 18, 8, 0, 360);
			graphics.fillArc(this.screenWidth - 45, this.introY + 57 + 29, 18, 8, 0, 360);
		} else {
			if (this.drumFrame == 1) {
				graphics.fillArc(this.introX + 15, this.introY + 57 + 29, 18, 8, 0, 360);
				graphics.fillArc(this.screenWidth - 45, this.introY + 57 + 29, 18, 8, 0, 360);
				drawImageClippedX(graphics, this.drumImage, 0, 25, this.introX + 10, this.introY + 57);
				drawImageClippedX(graphics, this.drumFlipped, 0, 25, this.screenWidth - 25 - 23, this.introY + 57);
				drawImageClippedX(graphics, this.winImage, 1, 23, this.screenWidth / 2 - 10, this.introY + 50);
				drawImageClippedX(graphics, this.sleeveImage, 0, 34, this.screenWidth / 2 + 12, this.introY + 71);
				drawImageClippedX(graphics, this.sleeveFlipped, 4, 34, this.screenWidth / 2 + 11 - 54, this.introY + 71);
			} else {
				if (this.drumFrame == 2) {
					graphics.fillArc(this.introX + 13, this.introY + 57 + 29, 20, 8, 0, 360);
					graphics.fillArc(this.screenWidth - 43, this.introY + 57 + 29, 20, 8, 0, 360);
					drawImageClippedX(graphics, this.drumImage, 0, 25, this.introX + 8, this.introY + 57);
					drawImageClippedX(graphics, this.drumFlipped, 0, 25, this.screenWidth - 25 - 21, this.introY + 57);
					drawImageClippedX(graphics, this.winImage, 2, 23, this.screenWidth / 2 - 10, this.introY + 50);
					drawImageClippedX(graphics, this.sleeveImage, 4, 34, this.screenWidth / 2 + 12 + 23 + 1, this.introY + 55);
					drawImageClippedX(graphics, this.sleeveFlipped, 0, 34, this.screenWidth / 2 + 11 - 51 - 27, this.introY + 55);
					drawImageClippedX(graphics, this.sleeveImage, 1, 34, this.screenWidth / 2 + 12 + 1, this.introY + 64);
					drawImageClippedX(graphics, this.sleeveFlipped, 3, 34, this.screenWidth / 2 + 11 - 55, this.introY + 64);

				} else {
					if (this.drumFrame == 3) {
						graphics.fillArc(this.introX + 15, this.introY + 57 + 29, 18, 8, 0, 360);
						graphics.fillArc(this.screenWidth - 45, this.introY + 57 + 29, 18, 8, 0, 360);
						drawImageClippedX(graphics, this.drumImage, 0, 25, this.introX + 10, this.introY + 57);
						drawImageClippedX(graphics, this.drumFlipped, 0, 25, this.screenWidth - 25 - 23, this.introY + 57);
						drawImageClippedX(graphics, this.winImage, 2, 23, this.screenWidth / 2 - 10, this.introY + 50);
						drawImageClippedX(graphics, this.sleeveImage, 2, 34, this.screenWidth / 2 + 12 + 1, this.introY + 66);
						drawImageClippedX(graphics, this.sleeveFlipped, 2, 34, this.screenWidth / 2 + 11 - 55, this.introY + 66);

					} else {
						if (this.drumFrame == 4) {
							graphics.fillArc(this.introX + 15, this.introY + 57 + 29, 18, 8, 0, 360);
							graphics.fillArc(this.screenWidth - 45, this.introY + 57 + 29, 18, 8, 0, 360);
							drawImageClippedX(graphics, this.drumImage, 0, 25, this.introX + 10, this.introY + 57);
							drawImageClippedX(graphics, this.drumFlipped, 0, 25, this.screenWidth - 25 - 23, this.introY + 57);
							drawImageClippedX(graphics, this.winImage, 2, 23, this.screenWidth / 2 - 10, this.introY + 50);
							drawImageClippedX(graphics, this.sleeveImage, 3, 34, this.screenWidth / 2 + 12 - 3, this.introY + 67);
							drawImageClippedX(graphics, this.sleeveFlipped, 1, 34, this.screenWidth / 2 + 11 - 51, this.introY + 67);

						}
					}
				}
			}
		}
		this.drumFrame = (byte)(++this.drumFrame % 5);
	}

	/**
	 * Plays the lose picture for 23 frames, then frees its images, reports "0" with request 2 and
	 * waits in lobby state 3.
	 */
	private void drawLoseAnimation(Graphics graphics) {
		this.resultFrame = (byte)(++this.resultFrame % 120);
		// 失败动画播完后提交结果
		if (this.resultFrame > 23) {
			this.controller.setWaiting(true);
			this.winImage = null;
			this.winLoseGsImage = null;
			this.bloodImage = null;
			this.bloodstainImage = null;
			this.drumImage = null;
			this.drumFlipped = null;
			this.jhxeImage = null;
			this.sleeveImage = null;
			this.charsBzzImage = null;
			System.gc();
			this.arrowResults[0] = "0";
			this.nextRequest = 2;
			this.sendNextRequest();
			this.frameCounter = 0;
			this.screenState = 11;
			this.lobbyState = 3;
			this.battleState = 7;
			return;
		}
		drawImageClippedX(graphics, this.jhxeImage, 0, 161, this.introX, this.introY);

		// All three layers take their frame from the tables built when the hit was detected.
		drawImageClippedX(graphics, this.charsBzzImage, this.piercedFrames[this.loseFrame], 31, this.screenWidth / 2 - 16, this.introY + 70);

		drawImageClippedX(graphics, this.bloodImage, this.bloodFrameIdx[this.loseFrame], 15, this.screenWidth / 2 + 12 + 1 - 16, this.introY + 80);

		drawImageClippedX(graphics, this.bloodstainImage, this.bloodstainFrameIdx[this.loseFrame], 40, this.screenWidth / 2 + 36 - 16, this.introY + 90);


		// Wraps at 24, the length of those tables.
		this.loseFrame = (byte)(++this.loseFrame % 24);
	}

	/**
	 * Scrolls chat messages along the bottom bar. A new message is taken only when the ticker is
	 * free, stored in the five-slot history, and scrolled right to left twice before the next one.
	 */
	private void drawChatBubble(Graphics graphics) {
		// State 2 means the second pass ended last frame; resetting here frees the ticker for a
		// new message.
		if (this.chatScrollState == 2) {
			this.chatScrollState = 0;
			this.chatScrollOffset = 0;
			this.chatTickerFree = true;
		}

		if (this.chatScrollState == 0 && this.chatTickerFree) {
			this.lastChatMessage = MessageSource.getInstance().pollChatMessage();
			if (this.lastChatMessage != null && this.lastChatMessage.length() > 0) {
				// chatIndex runs 1 to 5 and wraps: the sixth message goes to slot 1 and
				// savedChatCount stays 5 from then on.
				this.chatIndex++;
				if (this.chatIndex > 5) {
					this.chatIndex = 1;
					this.savedChatCount = 5;
				} else {
					if (this.savedChatCount != 5) {
						this.savedChatCount = this.chatIndex;
					}
				}

				// Stored as "n:" plus the message plus a terminator ending in ￥, which
				// wrapChatText reads as a line break when the history is shown.
				this.chatHistory[this.chatIndex] = new StringBuffer(String.valueOf((this.chatIndex))).append(":").append(this.lastChatMessage).append("。￥").toString();
			}
			if (this.lastChatMessage != null && this.lastChatMessage.length() > 0) {
				this.chatTickerFree = false;
			}
		}

		if (this.lastChatMessage != null && this.lastChatMessage.length() > 0 && !this.chatTickerFree && this.chatScrollState < 2) {

			// Same scrolling as the banner but 10 pixels per frame; each wrap of the offset counts
			// one pass.
			this.chatScrollOffset = (short)((this.chatScrollOffset += 10) % (this.screenWidth - 1 - 50 + this.font.stringWidth(this.lastChatMessage)));
			if (this.chatScrollOffset < 10) {
				this.chatScrollOffset = 0;
				this.chatScrollState++;

			}
			// The pink strip and text are clipped to the bar between x 30 and 145, then the clip
			// is restored.
			graphics.setClip(30, this.screenHeight - 3 - this.fontHeight, this.screenWidth - 1 - 50 - 10, this.fontHeight + 1);
			graphics.setColor(255, 160, 160);
			graphics.fillRect(30, this.screenHeight - 3 - this.fontHeight, this.screenWidth - 60, this.fontHeight + 1);

			graphics.setColor(0, 49, 49);
			graphics.drawString(this.lastChatMessage, this.screenWidth - 1 - this.chatScrollOffset - 25, this.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);

			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

		}

	}

	/**
	 * Draws a page of help text over the board frame, starting at chatScroll, with the version at
	 * top right.
	 */
	private void drawHelpScreen(Graphics graphics) {
		this.drawBoardFrame(graphics);
		graphics.setColor(186, 84, 0);
		int textHeight = this.fontHeight * this.linesPerPage;
		// >> binds looser than + and -, so textX is (176 - 160 + 6) / 2 = 11; with a 15-pixel font
		// and 10 lines, textY is ((204 - 150 - 10) >> 1) + 3 = 25.
		int textX = this.screenWidth - this.lineWidth + 6 >> 1;
		int textY = (this.screenHeight - textHeight - 10 >> 1) + 3;
		for (int i = 0; i < this.linesPerPage && i + this.chatScroll < this.chatLines.size(); i++) {
			graphics.drawString((String)this.chatLines.elementAt(this.chatScroll + i), textX, textY + this.fontHeight * i, Graphics.TOP | Graphics.LEFT);
		}

		drawImageClippedX(graphics, this.arrowsImage, 3, 7, this.screenWidth / 2 - 2, this.screenHeight - (this.bottomBarHeight + 15));
		graphics.setColor(16777215);
		graphics.drawString("游戏帮助", 5, 5, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(16777215);
		graphics.drawString(this.version, this.screenWidth - 3, 0, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Draws the chat history window below the banner area: a rounded panel, the text lines from
	 * chatScroll, a frame of 7-pixel edge tiles, a title tab and a scroll hint.
	 */
	private void drawChatScreen(Graphics graphics) {
		graphics.setColor(127, 132, 70);
		graphics.fillRoundRect(5, topOffset + fontHeight + 27, this.screenWidth - 10, this.screenHeight - this.bottomBarHeight - (topOffset + fontHeight + 27), 5, 5);
		graphics.setColor(0, 0, 0);
		graphics.drawRoundRect(5, topOffset + fontHeight + 27, this.screenWidth - 10, this.screenHeight - this.bottomBarHeight - (topOffset + fontHeight + 27), 5, 5);
		graphics.setColor(255, 255, 255);
		int textX = this.screenWidth - this.lineWidth + 6 >> 1;
		int textY = topOffset + fontHeight + 30;

		for (int i = 0; i < this.linesPerPage && i + this.chatScroll < this.chatLines.size(); i++) {
			graphics.drawString((String)this.chatLines.elementAt(this.chatScroll + i), textX, textY + this.fontHeight * i, Graphics.TOP | Graphics.LEFT);
		}


		// 边框
		drawImageClippedX(graphics, this.edgeImageTrimmed, 1, 7, 0, topOffset + fontHeight + 22);

		// Top edge tiles step 7 pixels from x 7 to 168; the side loops run down to the bottom bar.
		for (int i = 0; i < 163; i += 7) {
			drawImageClippedX(graphics, this.edgeImage, 0, 7, 7 + i, topOffset + fontHeight + 22);
		}

		for (int i = topOffset + fontHeight + 22; i < this.screenHeight - this.bottomBarHeight; i += 7) {
			drawImageClippedX(graphics, this.edgeImage, 2, 7, -2, 7 + i);
		}
		for (int i = topOffset + fontHeight + 22; i < this.screenHeight - this.bottomBarHeight; i += 7) {
			drawImageClippedX(graphics, this.edgeImage, 2, 7, this.screenWidth - 7, 7 + i);
		}
		drawImageClippedX(graphics, this.edgeImage, 1, 7, this.screenWidth - 7, topOffset + fontHeight + 22);

		graphics.drawImage(this.topImageTrimmed, this.screenWidth / 2 - 1, topOffset + fontHeight + 28, Graphics.BOTTOM | Graphics.RIGHT);
		graphics.drawImage(this.topImage, this.screenWidth / 2 - 1, topOffset + fontHeight + 28, Graphics.BOTTOM | Graphics.LEFT);
		drawOutlinedText("聊天记录", this.screenWidth / 2, topOffset + fontHeight + 27, graphics, Graphics.BOTTOM | Graphics.HCENTER, 16777215, 5908232);
		drawImageClippedX(graphics, this.arrowsImage, 3, 7, this.screenWidth - 15, this.screenHeight - (this.bottomBarHeight + 10));
	}

	public final void stopRunning() {
		this.running = false;
	}

	/**
	 * Drops every image, table and per-game array and collects; the canvas cannot paint again
	 * until startGame reloads images and, through layoutPending, rebuilds FRAMES.
	 */
	private void releaseImages() {
		this.bloodImage = null;
		this.topImage = null;
		this.edgeImage = null;
		this.bloodstainImage = null;
		this.charsBzzImage = null;
		this.charsMoveImage = null;
		this.charsMoveFlipped = null;
		this.drumImage = null;
		this.drumFlipped = null;
		this.jhxeImage = null;
		this.sleeveImage = null;
		this.sleeveFlipped = null;
		this.topImageTrimmed = null;
		this.edgeImageTrimmed = null;
		this.winImage = null;
		this.winLoseGsImage = null;
		this.attackArrowImage = null;
		this.bg2Image = null;
		this.savedChatCount = 0;
		this.chatIndex = 0;
		this.bg2Flipped = null;
		this.smmfImage = null;
		this.charsDuobiImage = null;
		this.duobiFlipped = null;
		this.charsTouzhiImage = null;
		this.touzhiFlipped = null;
		this.zhuziImage = null;
		this.zhuziRot180 = null;
		this.zhuziRot90 = null;
		this.zhuziRot270 = null;
		this.gamePopMenuImage = null;
		this.softKeyMenuImage = null;
		this.popBarImage = null;
		this.arrowsImage = null;
		this.version = null;
		this.chatOutgoing = null;
		this.chatHistory = null;
		this.lastChatMessage = null;
		this.bannerText = null;
		this.helpText = null;
		this.FRAMES = null;
		this.throwFrames = null;
		this.aimArrowsRight = null;
		this.aimArrowsBottom = null;
		this.aimArrowsLeft = null;
		this.walkFrames = null;
		this.piercedFrames = null;
		this.bloodFrameIdx = null;
		this.bloodstainFrameIdx = null;
		this.lineStarts = null;
		this.lineEnds = null;
		this.dodgeFrames = null;
		this.font = null;
		this.playerNames = null;
		this.playerNicks = null;
		this.paramValues = null;
		this.shotLog = null;
		this.arrowResults = null;
		this.arrowHit = null;
		this.shotState = null;
		this.chatLines = null;
		this.canvasGraphics = null;
		this.serverMessages = null;
		this.cmdOk = null;
		this.cmdCancel = null;
		this.chatForm = null;
		this.chatField = null;
		System.gc();
	}

	/**
	 * Loads the battle images, building the mirrored and turned copies from one source each, then
	 * allocates the tables and per-game arrays. A failed load is only printed, so the images after
	 * it stay null while the arrays are still built.
	 */
	private void loadImages() {
		try {
			this.bg2Image = Image.createImage("/gamesm/bg2.png");
			this.bg2Flipped = Image.createImage(this.bg2Image, 0, 0, this.bg2Image.getWidth(), this.bg2Image.getHeight(), Sprite.TRANS_MIRROR);
			this.smmfImage = Image.createImage("/gamesm/smmf.png");
			this.gamePopMenuImage = Image.createImage("/gamesm/gamepopmenus.png");
			this.softKeyMenuImage = Image.createImage("/gamesm/softkeymenus.png");
			this.popBarImage = Image.createImage("/popmenusbar.png");
			this.arrowsImage = Image.createImage("/arrows.png");
			this.sleeveImage = Image.createImage("/gamesm/sleeve.png");
			this.charsMoveImage = Image.createImage("/gamesm/charsmove.png");
			this.charsMoveFlipped = Image.createImage(this.charsMoveImage, 0, 0, this.charsMoveImage.getWidth(), this.charsMoveImage.getHeight(), Sprite.TRANS_MIRROR);
			this.charsDuobiImage = Image.createImage("/gamesm/charsduobi.png");
			this.duobiFlipped = Image.createImage(this.charsDuobiImage, 0, 0, this.charsDuobiImage.getWidth(), this.charsDuobiImage.getHeight(), Sprite.TRANS_MIRROR);
			this.charsTouzhiImage = Image.createImage("/gamesm/charstouzhi.png");
			this.touzhiFlipped = Image.createImage(this.charsTouzhiImage, 0, 0, this.charsTouzhiImage.getWidth(), this.charsTouzhiImage.getHeight(), Sprite.TRANS_MIRROR);
			this.zhuziImage = Image.createImage("/gamesm/zhuzi.png");
			this.zhuziRot180 = Image.createImage(this.zhuziImage, 0, 0, this.zhuziImage.getWidth(), this.zhuziImage.getHeight(), Sprite.TRANS_ROT180);
			this.zhuziRot90 = Image.createImage(this.zhuziImage, 0, 0, this.zhuziImage.getWidth(), this.zhuziImage.getHeight(), Sprite.TRANS_ROT90);
			this.zhuziRot270 = Image.createImage(this.zhuziImage, 0, 0, this.zhuziImage.getWidth(), this.zhuziImage.getHeight(), Sprite.TRANS_ROT270);
			this.attackArrowImage = Image.createImage("/gamesm/attackarrow.png");

		} catch (IOException e) {
			e.printStackTrace();
		}

		this.version = "0.5.0";
		this.chatLines = new Vector();
		this.serverMessages = new Vector();
		this.helpText = "《十面埋伏游戏指南》￥      第1步:布局，通过操控小人来布置自己的竹箭，可以布横线、竖线与斜线，【确定】键为确定操作。要在60秒内以最快的速度射箭，每人最多射出（100÷总人数）的竹箭支数。￥      第2步：逃命，可以使用【↑】【↓】【←】【→】来移动, 同时游戏更支持45度移动）控制选择焦点上下左右移动。￥      点数获得规则：输的一方各扣5分，获得胜利的一方获得所有输的一方的点数或者是平分输的一方的点数。￥      玩家使用右软键可以进行聊天，数字键0可以打开和关闭聊天记录窗口。";
		this.throwFrames = new byte[][]{
			new byte[]{0, 0, 0, 1, 2}, new byte[]{0, 0, 3, 4, 2}, new byte[]{0, 0, 1, 0, 2}
		};
		this.aimArrowsTop = new byte[][]{
			new byte[]{5, 14, 7}, new byte[]{13, 6, 7}, new byte[]{5, 6, 15}
		};
		this.aimArrowsRight = new byte[][]{
			new byte[]{0, 11, 5}, new byte[]{8, 3, 5}, new byte[]{0, 3, 13}
		};
		this.aimArrowsBottom = new byte[][]{
			new byte[]{0, 9, 2}, new byte[]{8, 1, 2}, new byte[]{0, 1, 10}
		};
		this.aimArrowsLeft = new byte[][]{
			new byte[]{2, 12, 7}, new byte[]{10, 4, 7}, new byte[]{2, 4, 15}
		};
		this.walkFrames = new byte[][]{
			new byte[]{1, 0, 2, 0}, new byte[]{4, 3, 5, 3}, new byte[]{4, 5, 3, 5}
		};
		this.chatHistory = new String[6];
		this.lineStarts = new short[51][2];
		this.lineEnds = new short[51][2];
		this.dodgeFrames = new byte[][]{
			new byte[]{2, 0, 1}, new byte[]{2, 4, 5}, new byte[]{3, 1, 0}
		};
		this.playerNames = new String[52];
		this.playerNicks = new String[52];
		this.paramValues = new String[12];
		this.shotLog = new String[101][5];
		this.arrowResults = new String[12];
		this.arrowHit = new boolean[101];
		this.shotState = new short[101][5];
	}

	/**
	 * Splits a server message on "|" and queues the parts for the frame thread; while disconnected
	 * or after releaseImages the data is dropped.
	 */
	public final void onServerData(String message) {
		if (this.connected && this.serverMessages != null) {
			Tokenizer tokenizer = new Tokenizer(message, "|");
			int count = tokenizer.countTokens();
			for (int i = 0; i < count; i++) {
				this.serverMessages.addElement(tokenizer.nextToken());
			}

		}
	}

	/**
	 * Prepares a game: takes the graphics, loads images, shows lobby state 1, sets connected so
	 * the frame loop runs, and asks for the layout and the names to be redone on the first paint
	 * and the first SM-BEGIN.
	 */
	public final void startGame() {
		this.canvasGraphics = super.getGraphics();
		controller.setWaiting(true);
		this.loadImages();
		this.frameCounter = 0;
		this.lobbyState = 1;
		this.screenState = 11;
		this.connected = true;
		this.layoutPending = true;
		this.namesPending = true;
		this.atTable = true;
		display.setCurrent(this);
	}

	/**
	 * Handles each queued message by its prefix, then empties the queue. SM-BEGIN, SM-RES and
	 * SM-SETTLED while not at the table empty the whole queue and return at once.
	 */
	private void processServerMessages() {
		if (this.serverMessages != null) {
			for (byte index = 0; index < this.serverMessages.size(); index++) {
				if (this.serverMessages.elementAt(index).toString().startsWith("SM-BEGIN")) {
					String logText = "1---被动--SM-BEGIN-------".concat(this.serverMessages.elementAt(index).toString());
					this.shooterNames = "";
					// Not at the table: only the timer is set and the rest of the queue is
					// dropped.
					if (!this.atTable) {
						this.timer = 600;
						serverMessages.removeAllElements();
						return;
					}

					this.bannerVisible = true;
					this.bannerText = "利用你的谋略,快速布箭将其他玩家射死,按确定键射箭!";
					this.screenState = 1;
					this.timer = 600;
					display.setCurrent(this);
					controller.setWaiting(false);
					// Names are read once per startGame. The text after the 9-character prefix is
					// a space-separated list with five fields per seat: field 0 the account and
					// field 1 the nickname.
					if (this.namesPending) {// 获取玩家名称与昵称
						this.timer = 600;
						for (byte i = 0; i <= 51; i++) {
							this.playerNames[i] = "";
						}
						for (byte i = 0; i <= 51; i++) {
							this.playerNicks[i] = "";
						}

						this.playerNames[0] = this.serverMessages.elementAt(index).toString().substring(9);
						Tokenizer nameTokens = new Tokenizer(this.playerNames[0], " ");
						byte nameCount = (byte)nameTokens.countTokens();
						for (byte i = 0; i < nameCount && i < this.playerNames.length; i++) {
							this.playerNames[i] = nameTokens.nextToken();
						}

						// Compaction copies token 5k to index k for k 0 to 10, so "a n x x x b m x
						// x x" leaves a at 0 and b at 1; tokens past that stay where they were.
						byte seat = 0;
						for (byte field = 0; field < 51; field += 5, seat++) {
							this.playerNames[seat] = this.playerNames[field];
						}

						// The local seat is the first index whose entry equals this player's
						// account; it is kept as text at index 51.
						for (byte i = 0; i <= 51; i++) {
							if (PlayerRegistry.current().account.equals(this.playerNames[i])) {
								this.playerNames[51] = Integer.toString(i);
								break;
							}
						}

						// Nicknames repeat the parse on the same text, starting at field 1 so seat
						// k gets token 5k + 1.
						this.playerNicks[0] = this.serverMessages.elementAt(index).toString().substring(9);
						Tokenizer nickTokens = new Tokenizer(this.playerNicks[0], " ");

						byte nickCount = (byte)nickTokens.countTokens();
						for (byte i = 0; i < nickCount && i < this.playerNicks.length; i++) {
							this.playerNicks[i] = nickTokens.nextToken();
						}
						byte nickSeat = 0;
						for (byte nickField = 1; nickField < this.playerNicks.length; nickSeat++, nickField += 5) {
							this.playerNicks[nickSeat] = this.playerNicks[nickField];
						}

						this.namesPending = false;
					}
				} else if(this.serverMessages.elementAt(index).toString().startsWith("SM-MISS")) {
					String logText = "1--被动---SM-MISS-------".concat(this.serverMessages.elementAt(index).toString());
					// The seat number after the 8-character prefix gets a marker appended to its
					// nickname; index 0 of playerNames is reused as scratch.
					this.playerNames[0] = this.serverMessages.elementAt(index).toString().substring(8);
					for (byte i = 0; i <= this.playerCount; i++) {
						if (this.playerNames[0].equals(Integer.toString(i))) {
							this.playerNicks[i] = new StringBuffer(String.valueOf(this.playerNicks[i])).append("(逃跑)").toString();
						}
					}
				} else if (this.serverMessages.elementAt(index).toString().startsWith("SM-END")) {
					// While at the table, SM-END leaves it and sends the quit request.
					this.controller.setWaiting(true);
					String logText = "1--被动---SM-END-------".concat(this.serverMessages.elementAt(index).toString());
					if (this.atTable) {
						this.frameCounter = 0;
						this.screenState = 11;
						this.lobbyState = 5;
						this.atTable = false;
						this.nextRequest = 4;
						this.sendNextRequest();
					}
				} else if (this.serverMessages.elementAt(index).toString().startsWith("SM-HIM")) {

					String logText = "1---被动--SM-HIM-------".concat(this.serverMessages.elementAt(index).toString());
					// The single character at index 7 is the shooting seat; its nickname is added
					// to shooterNames.
					this.shotLog[0][0] = this.serverMessages.elementAt(index).toString().substring(7,8);

					for (byte i = 0; i <= this.playerCount; i++) {
						if (Integer.parseInt(this.shotLog[0][0]) == i) {
							this.shooterNames = new StringBuffer(String.valueOf(this.shooterNames)).append(this.playerNicks[i]).append(",").toString();
						}
					}

					// A message from the local seat is skipped, since the player's own darts are
					// not dodged.
					if (this.shotLog[0][0].startsWith(this.playerNames[51])) {
						continue;
					}

					// The payload from index 9 holds darts separated by "*", each "kind x y aim
					// slot" as built by request 1.
					this.shotLog[0][0] = this.serverMessages.elementAt(index).toString().substring(9);
					Tokenizer shotTokens = new Tokenizer(this.shotLog[0][0], "*");
					int tokenCount = shotTokens.countTokens();
					// A batch that would take the total past the 100 dart rows is skipped whole.
					if (tokenCount < 0 || tokenCount > this.shotLog.length - 1 - this.totalShots) {
						continue;
					}
					byte shotCount = (byte)tokenCount;
					this.totalShots += shotCount;
					// New darts fill the rows after the current total: with 8 stored and 3
					// arriving, rows 9 to 11.
					for (byte i = (byte)(this.totalShots - shotCount + 1); i <= this.totalShots; i++) {
						this.shotLog[i][0] = shotTokens.nextToken();

					}
					for (byte i = (byte)(this.totalShots - shotCount + 1); i <= this.totalShots; i++) {
						Tokenizer fieldTokens = new Tokenizer(this.shotLog[i][0], " ");
						for (byte j = 0; j < 5; j++) {
							this.shotLog[i][j] = fieldTokens.nextToken();
						}
						// A slot outside FRAMES takes the whole batch back out of the count and
						// stops parsing it.
						int slot = Integer.parseInt(this.shotLog[i][4]);
						if (slot < 0 || slot >= this.FRAMES.length) {
							this.totalShots -= shotCount;
							break;
						}
						// x and y are replaced by this layout's coordinates for the shooter's
						// slot, so the received positions are not used.
						this.shotLog[i][1] = new StringBuffer(String.valueOf(this.FRAMES[slot][0])).toString();
						this.shotLog[i][2] = new StringBuffer(String.valueOf(this.FRAMES[slot][1])).toString();
					}

				} else if (this.serverMessages.elementAt(index).toString().startsWith("SM-PARA")) {
					String logText = "1---被动--SM-PARA-------".concat(this.serverMessages.elementAt(index).toString());
					this.paramValues[0] = this.serverMessages.elementAt(index).toString().substring(8);
					Tokenizer paramTokens = new Tokenizer(this.paramValues[0], ",");
					byte paramCount = (byte)paramTokens.countTokens();
					// Example: "a,b,c" gives three seats and playerCount 2.
					this.playerCount = (byte)(paramCount - 1);
					for (byte i = 0; i < paramCount && i < this.paramValues.length; i++) {
						this.paramValues[i] = paramTokens.nextToken();
					}


				} else if (this.serverMessages.elementAt(index).toString().startsWith("SM-ARROW")) {
					String logText = "1----被动-SM-ARROW-------".concat(this.serverMessages.elementAt(index).toString());
					// Kept as text; paintBattle and updateArrowFlight parse it.
					this.arrowResults[0] = this.serverMessages.elementAt(index).toString().substring(9);
				} else if (this.serverMessages.elementAt(index).toString().startsWith("SM-RES")) {
					this.controller.setWaiting(true);
					String logText = "1---被动--SM-RES-------".concat(this.serverMessages.elementAt(index).toString());
					if (this.atTable) {
						this.bannerVisible = false;

						// Scores arrive comma-separated by seat and overwrite arrowResults from
						// index 0; the table opens on page one.
						this.arrowResults[0] = this.serverMessages.elementAt(index).toString().substring(7);
						Tokenizer scoreTokens = new Tokenizer(this.arrowResults[0], ",");

						byte scoreCount = (byte)scoreTokens.countTokens();
						for (byte j = 0; j < scoreCount && j < this.arrowResults.length; j++) {
							this.arrowResults[j] = scoreTokens.nextToken();
						}
						this.showFirstPage = true;
						this.battleState = 8;
						this.screenState = 1;
						this.turn = 1;
						this.scoresShown = true;
					} else {
						this.serverMessages.removeAllElements();
						return;
					}
				} else if (this.serverMessages.elementAt(index).toString().startsWith("SM-SETTLED")) {
					this.controller.setWaiting(true);
					String logText = new StringBuffer(String.valueOf(this.totalShots)).append("1--被动---SM-SETTLED-------").append(this.serverMessages.elementAt(index).toString()).toString();
					// All layouts are in: the dodger is centred, the first batch is up to 10
					// darts, and every stored dart is converted to numbers in shotState.
					if (this.atTable) {
						this.dodgeX = (short)(this.screenWidth / 2 - 1 - 9);
						this.dodgeY = (short)(this.screenHeight / 2 - 1 - 10);
						if (this.totalShots > 10) {
							this.lastShot = 10;
						} else {
							this.lastShot = this.totalShots;
						}
						for (byte j = 1; j <= this.totalShots; j++) {
							for (byte k = 0; k < 5; k++) {
								this.shotState[j][k] = (short)Integer.parseInt(this.shotLog[j][k]);
							}
						}
						// No incoming darts means an immediate win, reported with request 2
						// without a dodge phase.
						if (this.totalShots == 0) {
							this.controller.setWaiting(true);
							this.frameCounter = 0;
							this.screenState = 11;
							this.arrowResults[0] = "1";
							this.nextRequest = 2;
							this.sendNextRequest();
							this.lobbyState = 3;
						} else {
							// Otherwise dodging starts after a 39-frame countdown, with the first
							// batch throwing.
							this.turn = 1;
							this.timer = 39;
							this.attackPhase = 2;
							this.battleState = 4;
							this.screenState = 1;
							this.batchDone = false;
							this.shooting = true;
							this.controller.setWaiting(false);
						}
						this.display.setCurrent(this);
					} else {
						this.serverMessages.removeAllElements();
						return;
					}

				} else {
					this.serverMessages.elementAt(index).toString().equals("OK");
				}
			}
			// All handled messages are removed together after the loop.
			this.serverMessages.removeAllElements();
		}
	}

	/**
	 * Leaves the game; being synchronized with the frame loop, it runs between frames.
	 * resetGameState reloads the battle images before releaseImages drops everything, then the
	 * controller is told the code.
	 */
	public final synchronized void exitToMenu(int code) {

		if (this.controller != null) {
			this.controller.setWaiting(true);
			this.screenState = 11;
			this.resetGameState();
			this.releaseImages();
			this.connected = false;
			this.lobbyState = 1;
			this.controller.onConnectionEvent((byte)code);
		}
	}

	/**
	 * Sends the request chosen by nextRequest on a new thread so the frame loop keeps running
	 * during the network call; the menu is closed first. A reply starting with NOTLOG switches the
	 * waiting screen to lobby state 7; other replies are only recorded locally unless noted.
	 */
	private void sendNextRequest() {
		if (this.controller == null) {
			return;
		}
		this.controller.setWaiting(true);
		this.resetMenuState();
		switch (this.nextRequest) {
			case 1: {
				// Request 1 sends the layout as "kind x y aim slot" rows joined by "*", e.g. "5 4
				// 0 0 1*1 25 0 0 2" for two arrows, the form SM-HIM parses. It also starts the
				// dodge banner.
				Thread thread = new Thread() {
				  	public final AmbushGameCanvas canvas = AmbushGameCanvas.this;

					   public final void run() {
						  this.canvas.bannerOffset = 0;
						  this.canvas.bannerVisible = true;
						  this.canvas.bannerText = "高度戒备,准备躲闪其它玩家射的箭,方向键(支持45度)控制玩家移动!";
						  StringBuffer buf = new StringBuffer("");
						  for (byte i = 1; i <= this.canvas.arrowCount; i++) {
							 for (byte j = 0; j < 5; j++) {
								buf = buf.append(this.canvas.shotLog[i][j]);
								if (j < 4) {
								   buf.append(" ");
								}
							 }
							 if (i < this.canvas.arrowCount) {
								buf.append("*");
							 }

						  }
						  // Set before the call so the timer expiry in paintBattle does not send a
						  // second layout.
						  this.canvas.arrowHit[0] = true;
						  String response = this.canvas.controller.sendRequest("c=SM-ME+".concat(buf.toString()));
						  if (response.startsWith("SM-OK")) {
							 String logText = "---主动--SM-ME--OK-----".concat(buf.toString());
						  } else if (response.startsWith("NOTLOG")) {
							 String logText = "---主动--SM-ME--NOTLOG-----".concat(response);
							 this.canvas.frameCounter = 0;
							 this.canvas.screenState = 11;
							 this.canvas.lobbyState = 7;
						  } else {
							 String logText = "---主动--SM-ME--ERR-----".concat(response);
						  }

					   }
				};
				thread.start();
				break;
			}
			case 2: {
				// Request 2 reports the result held in arrowResults[0].
				Thread thread = new Thread() {
				  	public final AmbushGameCanvas canvas = AmbushGameCanvas.this;
					   public final void run() {
						  String response = this.canvas.controller.sendRequest("c=SM-WINLOSE+".concat(this.canvas.arrowResults[0]));
						  if (response.startsWith("SM-OK")) {
							 String logText = "---主动--SM-WINLOSE---OK----".concat(this.canvas.arrowResults[0]);
						  } else {
							 if (response.startsWith("NOTLOG")) {
								String logText = "---主动--SM-ME--NOTLOG-----".concat(response);
								this.canvas.frameCounter = 0;
								this.canvas.screenState = 11;
								this.canvas.lobbyState = 7;
								return;
							 }
							 String logText = "---主动--SM-WINLOSE---ERR----".concat(response);
						  }

					   }
				};
				thread.start();
				break;
			}
			case 3: {
				// Request 3 asks for the next game.
				Thread thread = new Thread() {
				  	public final AmbushGameCanvas canvas = AmbushGameCanvas.this;
					   public final void run() {
						  String response = this.canvas.controller.sendRequest("c=SM-NEXT");
						  if (response.startsWith("SM_OK")) {
							 return;
						  }
						  if (response.startsWith("NOTLOG")) {
							 String logText = "---主动--SM-ME--NOTLOG-----".concat(response);
							 this.canvas.frameCounter = 0;
							 this.canvas.screenState = 11;
							 this.canvas.lobbyState = 7;
						  } else {
							 String logText = "--主动---SM-NEXT--ERR-----".concat(response);
						  }

					   }
				};
				thread.start();
				break;
			}
			case 4: {
				// Request 4 quits: success and error both leave through exitToMenu(0), while
				// NOTLOG shows the connection message instead.
				Thread thread = new Thread() {
				   public final AmbushGameCanvas canvas = AmbushGameCanvas.this;
					   public final void run() {
						  String response = this.canvas.controller.sendRequest("c=SM-QUIT");

						  if (response.startsWith("SM-OK")) {
							 String logText = new StringBuffer(String.valueOf(response)).append("--主动---QUIT---OK----").toString();
							 this.canvas.exitToMenu(0);
						  } else {
							 if (response.startsWith("NOTLOG")) {
								this.canvas.frameCounter = 0;
								this.canvas.screenState = 11;
								this.canvas.lobbyState = 7;
								return;
							 }
							 String logText = new StringBuffer("--主动---SM-QUIT---ERR----").append(response).toString();
							 this.canvas.exitToMenu(0);
						  }

					   }
				};
				thread.start();
				break;
			}
			case 5: {
				// Request 5 sends the chat text already encoded by commandAction.
				Thread thread = new Thread() {
				   public final AmbushGameCanvas canvas = AmbushGameCanvas.this;
					   public final void run() {
						  String response = this.canvas.controller.sendRequest("c=TALKTABLE ".concat(this.canvas.chatOutgoing));
						  if (response.startsWith("OK")) {
							 String logText = new StringBuffer(String.valueOf(response)).append("--主动---TALKTABLE---OK----").toString();

						  } else if (response.startsWith("NOTLOG")) {
							 String logText = "---主动--TALKTABLE--NOTLOG-----".concat(response);
							 this.canvas.frameCounter = 0;
							 this.canvas.screenState = 11;
							 this.canvas.lobbyState = 7;
						  } else {
							 String logText = "--主动---SM-TALKTABLE---ERR----".concat(response);
						  }
					   }
				};
				thread.start();
			}
		}
	}

	/**
	 * Paints the waiting screen for lobbyState with an animated dot row and handles timeouts;
	 * paintScene draws the chat ticker after it.
	 */
	private void drawLobby(Graphics graphics) {
		this.drawBackground(graphics);
		this.drawBottomBar(graphics);
		controller.setWaiting(true);
		if (this.lobbyState == 1) {
			drawOutlinedText("等候游戏开始", this.screenWidth / 2, this.screenHeight / 2, graphics, Graphics.BOTTOM | Graphics.HCENTER, 12593, 16777215);
		} else if (this.lobbyState == 2) {
			drawOutlinedText("等候玩家布局", this.screenWidth / 2, this.screenHeight / 2, graphics, Graphics.BOTTOM | Graphics.HCENTER, 12593, 16777215);
			if (this.bannerVisible) {

				// Lobby state 2 keeps the banner set by request 1 scrolling, with the same
				// arithmetic as paintBattle.
				this.bannerOffset = (short)((this.bannerOffset += 5) % (this.screenWidth - 1 - 50 + this.font.stringWidth(this.bannerText)));
				if (this.bannerOffset < 5) {
					this.bannerOffset = 0;
				}
				graphics.setClip(30, this.topOffset + 21 + 22, this.screenWidth - 1 - 50 - 10, this.fontHeight);
				graphics.setColor(37, 152, 87);
				graphics.drawString(this.bannerText, this.screenWidth - 1 - this.bannerOffset - 25, this.topOffset + 21 + this.fontHeight + 22, Graphics.BOTTOM | Graphics.LEFT);
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

			}
		} else if (this.lobbyState == 3) {
			drawOutlinedText("等候游戏战况", this.screenWidth / 2, this.screenHeight / 2, graphics, Graphics.BOTTOM | Graphics.HCENTER, 12593, 16777215);
		} else if (this.lobbyState == 4) {
			drawOutlinedText("等候继续游戏", this.screenWidth / 2, this.screenHeight / 2, graphics, Graphics.BOTTOM | Graphics.HCENTER, 12593, 16777215);
		} else if (this.lobbyState == 5) {
			drawOutlinedText("等候游戏退出", this.screenWidth / 2, this.screenHeight / 2, graphics, Graphics.BOTTOM | Graphics.HCENTER, 12593, 16777215);
		} else if (this.lobbyState == 6) {
			drawOutlinedText("游戏超时退出", this.screenWidth / 2, this.screenHeight / 2, graphics, Graphics.BOTTOM | Graphics.HCENTER, 12593, 16777215);
			// After a timeout the counter restarts at 0, so this exit comes 500 frames later
			// unless the quit reply exits first.
			if (this.frameCounter > 500) {
				this.exitToMenu(0);
				return;
			}
		} else if (this.lobbyState == 7) {
			Tokenizer.drawWrappedText("提示: 网络连接超时,任意键退出游戏!", graphics, 35, 70, this.screenWidth - 70, 50, 0, 0, false, 12593, this.font);
		}
		graphics.setColor(0, 49, 49);
		// dotFrame cycles 0 to 6 and draws that many dots, with 0 keeping the single default dot.
		String line = ".";
		this.dotFrame = (byte)(++this.dotFrame % 7);
		if (this.dotFrame == 1) {
			line = ".";
		} else if (this.dotFrame == 2) {
			line = "..";
		} else if (this.dotFrame == 3) {
			line = "...";
		} else if (this.dotFrame == 4) {
			line = "....";
		} else if (this.dotFrame == 5) {
			line = ".....";
		} else if (this.dotFrame == 6) {
			line = "......";
		}
		graphics.setColor(37, 152, 87);
		if (this.lobbyState != 7) {
			drawOutlinedText(line, this.screenWidth / 2, this.screenHeight / 2 - 5, graphics, Graphics.TOP | Graphics.HCENTER, 12593, 16777215);
		}
		// After 1500 frames, at least 150 seconds given the 100 ms sleep, the screen switches to
		// the timed-out message and sends the quit request.
		if (this.frameCounter > 1500) {
			this.frameCounter = 0;
			this.screenState = 11;
			this.lobbyState = 6;
			this.nextRequest = 4;
			this.sendNextRequest();
		}
		drawImageClippedY(graphics, this.softKeyMenuImage, 6, 12, this.screenWidth - 30, this.screenHeight - (this.bottomBarHeight - 3));
		// Wraps at 2500, above both limits, so the counter stays within a short.
		this.frameCounter = (short)(++this.frameCounter % 2500);
	}

	/**
	 * Paints the bottom bar as three nested bands and the soft-key labels, picked from 12-pixel
	 * rows of softKeyMenuImage by state; with the menu open it also draws the popup.
	 */
	private void drawBottomBar(Graphics graphics) {
		graphics.setColor(161, 34, 0);
		graphics.fillRect(0, this.screenHeight - (this.bottomBarHeight - 2), this.screenWidth, this.bottomBarHeight - 2);
		graphics.setColor(255, 138, 56);
		graphics.fillRect(1, this.screenHeight - (this.bottomBarHeight - 3), this.screenWidth - 2, this.bottomBarHeight - 4);
		graphics.setColor(235, 97, 0);
		graphics.fillRect(1, this.screenHeight - (this.bottomBarHeight - 4), this.screenWidth - 2, this.bottomBarHeight - 5);

		if (this.menuOpen) {
			drawImageClippedY(graphics, this.softKeyMenuImage, 2, 12, 5, this.screenHeight - (this.bottomBarHeight - 3));
			drawImageClippedY(graphics, this.softKeyMenuImage, 3, 12, this.screenWidth - 30, this.screenHeight - (this.bottomBarHeight - 3));
		} else if (this.battleState == 9 || this.battleState == 10) {
			// Help (9) is drawn from here during a battle, because paintBattle's switch has no
			// case for it.
			if (this.screenState == 1 && this.battleState != 10) {
				this.drawHelpScreen(graphics);
			}
			if (this.battleState == 9 && this.screenState != 11) {
				drawImageClippedY(graphics, this.softKeyMenuImage, 0, 12, this.screenWidth - 30, this.screenHeight - (this.bottomBarHeight - 3));
			}
		} else {
			drawImageClippedY(graphics, this.softKeyMenuImage, 1, 12, 5, this.screenHeight - (this.bottomBarHeight - 3));
			// & on two booleans evaluates both sides and gives the same result as &&.
			if (this.battleState == 1 & this.timer != 0) {
				drawImageClippedY(graphics, this.softKeyMenuImage, 3, 12, this.screenWidth - 30, this.screenHeight - (this.bottomBarHeight - 3));
			}  else if (this.battleState == 8) {
				drawImageClippedY(graphics, this.softKeyMenuImage, 4, 12, this.screenWidth - 30, this.screenHeight - (this.bottomBarHeight - 3));
			} else if ((this.battleState != 4 && this.battleState != 5 && this.battleState != 6)) {
				drawImageClippedY(graphics, this.softKeyMenuImage, 6, 12, this.screenWidth - 30, this.screenHeight - (this.bottomBarHeight - 3));
			}

		}

		if (this.menuOpen) {
			// Popup rows start 32 pixels above the bar, labels 0 and 1 with 4 pixels between them.
			this.drawMenu(graphics, 0, this.screenHeight - this.bottomBarHeight - 16 - 16, 2, this.screenHeight - this.bottomBarHeight, 4, new byte[]{0, 1});
		}

	}

	/**
	 * Draws the help board: a clear of 240 by 320 whatever the screen size, nested border bands, a
	 * light rounded panel from y 25 and the lower bar.
	 */
	private void drawBoardFrame(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(161, 34, 0);
		graphics.fillRect(1, 1, this.screenWidth - 2, this.screenHeight - this.bottomBarHeight);
		graphics.setColor(125, 0, 0);
		graphics.fillRect(2, 2, this.screenWidth - 4, this.screenHeight - (2 + this.bottomBarHeight));
		graphics.setColor(235, 97, 0);
		graphics.fillRect(3, 3, this.screenWidth - 6, this.screenHeight - (3 + this.bottomBarHeight + 2));
		graphics.setColor(255, 239, 250);
		graphics.fillRoundRect(5, 25, this.screenWidth - 10, this.screenHeight - (5 + this.bottomBarHeight + 25), 10, 10);
		graphics.setColor(255, 160, 160);
		graphics.drawRoundRect(5, 25, this.screenWidth - 10, this.screenHeight - (5 + this.bottomBarHeight + 25), 10, 10);
		graphics.setColor(161, 34, 0);
		graphics.fillRect(1, this.screenHeight - (this.bottomBarHeight - 2), this.screenWidth - 2, this.bottomBarHeight - 3);
		graphics.setColor(255, 138, 56);
		graphics.fillRect(2, this.screenHeight - (this.bottomBarHeight - 3), this.screenWidth - 4, this.bottomBarHeight - 5);
		graphics.setColor(235, 97, 0);
		graphics.fillRect(2, this.screenHeight - (this.bottomBarHeight - 4), this.screenWidth - 4, this.bottomBarHeight - 6);

	}

	/**
	 * Replaces the canvas with a new form for a chat line of up to 15 characters; commandAction
	 * sends it or returns.
	 */
	private void openChatForm() {
		this.chatForm = new Form("输入聊天信息");
		this.chatField = new TextField("请输入聊天信息(长度在15个汉字以内)", null, 15, TextField.ANY);
		this.cmdOk = new Command("确定", Command.OK, 4);
		this.cmdCancel = new Command("取消", Command.BACK, 5);
		this.chatForm.append(this.chatField);
		this.chatForm.addCommand(this.cmdOk);
		this.chatForm.addCommand(this.cmdCancel);
		this.chatForm.setCommandListener(this);
		this.display.setCurrent(this.chatForm);
	}

	/**
	 * Turns input into state changes once per frame: held keys from getKeyStates drive moving,
	 * aiming, dodging and scrolling, while the single press in nPressedKey drives select, soft
	 * keys and KEY_NUM0. Holding a key repeats its effect every frame.
	 */
	private void pollKeys() {

		this.nCurrKeys = this.getKeyStates();
		switch (this.screenState) {
			case 1:
				// The popup menu exists only while standing or on the score table, and takes all
				// input while open.
				if (this.menuOpen && (this.battleState == 0 || this.battleState == 8)) {
					if ((this.nCurrKeys & UP_PRESSED) != 0) {
						if (this.menuIndex == 0) {
							this.menuIndex = 1;
						} else {
							--this.menuIndex;
						}
					} else if ((this.nCurrKeys & DOWN_PRESSED) != 0) {
						if (this.menuIndex == 1) {
							this.menuIndex = 0;
						} else {
							++this.menuIndex;
						}
					}
					// Only select (-20) or the left soft key confirms; the right soft key closes
					// the menu and any other key leaves it open.
					if (this.nPressedKey != -20 && this.nPressedKey != this.leftSoftKey) {
						if (this.nPressedKey == this.rightSoftKey) {
							this.nPressedKey = 0;
							this.menuOpen = false;
						}
						return;
					}
					this.nPressedKey = 0;
					this.menuOpen = false;
					if (this.menuIndex == 0) {
						if (this.battleState == 0) {
							this.helpFromTable = false;
						} else if (this.battleState == 8) {
							this.helpFromTable = true;
						}

						this.battleState = 9;
						this.chatScroll = 0;
						this.chatLines.removeAllElements();
						this.wrapChatText(this.helpText);
						return;
					}
					if (this.menuIndex == 1) {
						this.frameCounter = 0;
						this.screenState = 11;
						this.lobbyState = 5;
						this.nextRequest = 4;
						this.sendNextRequest();
						return;
					}
					return;
				}
				switch (this.battleState) {
					// Standing: direction keys walk to the neighbouring slot. Which key raises or
					// lowers the slot number depends on the edge, and the target slot decides
					// attackKind, a corner kind at the corners; e.g. LEFT at slot 2 walks to slot
					// 1 with kind 5.
					case 0:
						if ((this.nCurrKeys & LEFT_PRESSED) != 0) {
							if (this.playerSlot > 1 && this.playerSlot <= 8) {
								this.moveDirection = 3;
								this.battleState = 2;
								if (this.playerSlot != 2) {
									this.attackKind = 1;
								} else {
									this.attackKind = 5;
								}
								--this.playerSlot;
							} else {
								if (this.playerSlot >= 16 && this.playerSlot < 23) {
									this.moveDirection = 3;
									this.battleState = 2;
									if (this.playerSlot != 22) {
										this.attackKind = 3;
									} else {
										this.attackKind = 8;
									}
									++this.playerSlot;
								}
							}
						} else {
							if ((this.nCurrKeys & RIGHT_PRESSED) != 0) {
								if (this.playerSlot >= 1 && this.playerSlot < 8) {
									this.moveDirection = 1;
									this.battleState = 2;
									if (this.playerSlot != 7) {
										this.attackKind = 1;
									} else {
										this.attackKind = 6;
									}
									++this.playerSlot;
								} else {
									if (this.playerSlot > 16 && this.playerSlot <= 23) {
										this.moveDirection = 1;
										this.battleState = 2;
										if (this.playerSlot != 17) {
											this.attackKind = 3;
										} else {
											this.attackKind = 7;
										}
										--this.playerSlot;
									}
								}
							} else {
								if ((this.nCurrKeys & UP_PRESSED) != 0) {
									if (this.playerSlot > 8 && this.playerSlot <= 16) {
										this.moveDirection = 4;
										this.battleState = 2;
										if (this.playerSlot != 9) {
											this.attackKind = 2;
										} else {
											this.attackKind = 6;
										}
										--this.playerSlot;
									} else {
										if (this.playerSlot >= 23 && this.playerSlot < 30) {
											this.moveDirection = 4;
											this.battleState = 2;
											this.attackKind = 4;
											++this.playerSlot;
										} else {
											// Slots 30 and 1 are neighbours, closing the ring: UP
											// at 30 goes to 1 and DOWN at 1 goes to 30.
											if (this.playerSlot == 30) {
												this.moveDirection = 4;
												this.battleState = 2;
												this.attackKind = 5;
												this.playerSlot = 1;
											}
										}
									}
								} else {
									if ((this.nCurrKeys & DOWN_PRESSED) != 0) {
										if (this.playerSlot == 1) {
											this.moveDirection = 2;
											this.battleState = 2;
											this.attackKind = 4;
											this.playerSlot = 30;
										} else {
											if (this.playerSlot >= 8 && this.playerSlot < 16) {
												this.moveDirection = 2;
												this.battleState = 2;
												if (this.playerSlot != 15) {
													this.attackKind = 2;
												} else {
													this.attackKind = 7;
												}
												++this.playerSlot;
											} else {
												if (this.playerSlot > 23 && this.playerSlot <= 30) {
													this.moveDirection = 2;
													this.battleState = 2;
													if (this.playerSlot != 24) {
														this.attackKind = 4;
													} else {
														this.attackKind = 8;
													}
													--this.playerSlot;
												}
											}
										}
									}
								}
							}
						}
						// Select enters aiming with the aim straight and the wobble cleared.
						if (this.nPressedKey == -20 || this.nPressedKey == KEY_NUM5) {
							this.bannerVisible = false;
							this.nPressedKey = 0;
							this.battleState = 1;
							this.animStep = 0;
							this.wobbleA = 0;
							this.wobbleB = 0;
							this.aimDirection = 0;
							return;
						}
						if (this.nPressedKey == this.leftSoftKey) {
							this.nPressedKey = 0;
							this.menuOpen = true;
							return;
						}
						if (this.nPressedKey == this.rightSoftKey) {
							this.nPressedKey = 0;
							this.openChatForm();
							return;
						}
						// KEY_NUM0 opens the chat history: its frame images are loaded and the
						// saved messages are wrapped in slot order 1 to savedChatCount, which
						// after a wrap is not arrival order.
						if (this.nPressedKey == KEY_NUM0) {
							this.nPressedKey = 0;
							try {
								this.topImage = Image.createImage("/top.png");
								this.topImageTrimmed = Image.createImage(this.topImage,0, 0, 33, 19, Sprite.TRANS_MIRROR);
								this.edgeImage = Image.createImage("/bian.png");
								this.edgeImageTrimmed = Image.createImage(this.edgeImage,0, 0, 21, 7, Sprite.TRANS_MIRROR);
							} catch (IOException e) {
								e.printStackTrace();
							}
							this.battleState = 10;
							this.chatScroll = 0;
							this.chatLines.removeAllElements();
							if (this.savedChatCount < 1) {
							   this.wrapChatText("您当前没有保存的聊天信息!");
							} else {
								StringBuffer buf = new StringBuffer("");
								if (this.chatHistory != null) {
								   for (int i = 1; i <= this.savedChatCount; i++) {
									  buf.append(this.chatHistory[i]);
								   }
								   this.wrapChatText(buf.toString());
								}
							}
							this.bannerVisible = false;
						}

						break;
					case 1:
						// Aiming: left and right change the aim on the top and bottom edges, up
						// and down on the side edges, one notch per frame through 1, 0 and 2; e.g.
						// on the top edge LEFT turns 0 into 1 and RIGHT turns 1 back into 0. Slots
						// next to a corner refuse the diagonal toward it.
						if ((this.nCurrKeys & LEFT_PRESSED) != 0 && ((this.playerSlot > 1 && this.playerSlot < 8) || (this.playerSlot > 16 && this.playerSlot < 23))) {

							if (this.aimDirection == 0) {
								if (this.playerSlot != 2 && this.playerSlot != 22) {
									this.aimDirection = 1;
								}
							} else if (this.aimDirection == 2) {
								this.aimDirection = 0;
							}
						} else if ((this.nCurrKeys & RIGHT_PRESSED) != 0 && ((this.playerSlot > 1 && this.playerSlot < 8) || (this.playerSlot > 16 && this.playerSlot < 23))) {

							if (this.aimDirection == 0) {
								if (this.playerSlot != 7 && this.playerSlot != 17) {
									this.aimDirection = 2;
								}
							} else if (this.aimDirection == 1) {
								this.aimDirection = 0;
							}
						} else if ((this.nCurrKeys & UP_PRESSED) != 0 && ((this.playerSlot > 8 && this.playerSlot < 16) || (this.playerSlot > 23 && this.playerSlot <= 30))) {

							if (this.aimDirection == 0) {
								if (this.playerSlot != 9 && this.playerSlot != 30) {
									this.aimDirection = 1;
								}
							} else if (this.aimDirection == 2) {
								this.aimDirection = 0;
							}
						} else if ((this.nCurrKeys & DOWN_PRESSED) != 0 && ((this.playerSlot > 8 && this.playerSlot < 16) || (this.playerSlot > 23 && this.playerSlot <= 30))) {

							if (this.aimDirection == 0) {
								if (this.playerSlot != 15 && this.playerSlot != 24) {
									this.aimDirection = 2;
								}
							} else if (this.aimDirection == 1) {
								this.aimDirection = 0;
							}
						}

						// Firing: the arrow starts at the standing slot's coordinates, and its row
						// is stored in shotLog after arrowCount is raised, so rows start at 1.
						if (this.nPressedKey == -20 || this.nPressedKey == KEY_NUM5) {
							this.nPressedKey = 0;
							if (this.attackKind == 5) {
								this.projX = this.FRAMES[this.playerSlot][0];
								this.projY = this.FRAMES[this.playerSlot][1];
							} else if (this.attackKind == 1) {
								this.projX = this.FRAMES[this.playerSlot][0];
								this.projY = this.FRAMES[this.playerSlot][1];
							} else if (this.attackKind == 6) {
								this.projX = this.FRAMES[this.playerSlot][0];
								this.projY = this.FRAMES[this.playerSlot][1];
							} else {
								if (this.attackKind == 2) {
									if (this.playerSlot == 15 && this.aimDirection == 1) {
										this.projX = this.FRAMES[this.playerSlot][0];
										this.projY = (short)(this.FRAMES[this.playerSlot][1] + 11);
									}
									if (this.playerSlot == 9 && this.aimDirection == 2) {
										this.projX = this.FRAMES[this.playerSlot][0];
										this.projY = this.FRAMES[this.playerSlot][1];
									} else {
										this.projX = this.FRAMES[this.playerSlot][0];
										this.projY = this.FRAMES[this.playerSlot][1];
									}
								} else if (this.attackKind == 7) {
									this.projX = this.FRAMES[this.playerSlot][0];
									this.projY = this.FRAMES[this.playerSlot][1];
								} else if (this.attackKind == 3) {
									this.projX = this.FRAMES[this.playerSlot][0];
									this.projY = this.FRAMES[this.playerSlot][1];
								} else if (this.attackKind == 8) {
									this.projX = this.FRAMES[this.playerSlot][0];
									this.projY = this.FRAMES[this.playerSlot][1];
								} else if (this.attackKind == 4) {
									this.projX = this.FRAMES[this.playerSlot][0];
									this.projY = this.FRAMES[this.playerSlot][1];
								}
							}
							this.shooting = true;
							this.walkFrame = 0;
							this.battleState = 3;
							this.animStep = 0;
							this.wobbleA = 0;
							this.wobbleB = 0;
							this.wobbleC = 0;

							this.arrowCount++;
							// 记录本支竹箭: 类型 x y 方向 位置
							this.shotLog[this.arrowCount][0] = Integer.toString(this.attackKind);
							this.shotLog[this.arrowCount][1] = Integer.toString(this.projX);
							this.shotLog[this.arrowCount][2] = Integer.toString(this.projY);
							this.shotLog[this.arrowCount][3] = Integer.toString(this.aimDirection);
							this.shotLog[this.arrowCount][4] = Integer.toString(this.playerSlot);
							return;
						}
						// The right soft key cancels aiming.
						if (this.nPressedKey == this.rightSoftKey) {
							this.nPressedKey = 0;
							this.battleState = 0;
							this.animStep = 0;
							this.wobbleA = 0;
							this.wobbleB = 0;
							this.wobbleC = 0;
							this.shooting = false;
							return;
						}
						break;
					case 2:
						if (this.nPressedKey != 0) {
							this.nPressedKey = 0;
							return;
						}
						break;
					case 3:
						if (this.nPressedKey != 0) {
							this.nPressedKey = 0;
							return;
						}
						break;
					case 4:
						// Dodging: horizontal and vertical keys are handled separately, so two
						// held keys move 5 pixels on both axes, the 45-degree move; each step
						// clears dodgeIdle.
						if ((this.nCurrKeys & LEFT_PRESSED) != 0) {
							if (this.dodgeX >= this.dodgeMinX) {
								this.dodgeX -= 5;
								this.moveDirection = 3;

								this.dodgeMoved = true;
								this.dodgeIdle = false;
							}
						} else if ((this.nCurrKeys & RIGHT_PRESSED) != 0) {
							if (this.dodgeX <= this.dodgeMaxX) {
								this.dodgeX += 5;
								this.moveDirection = 1;

								this.dodgeMoved = true;
								this.dodgeIdle = false;
							}
						}
						if ((this.nCurrKeys & UP_PRESSED) != 0) {
							if (this.dodgeY >= this.dodgeMinY) {
								this.dodgeY -= 5;
								this.moveDirection = 4;

								this.dodgeMoved = true;
								this.dodgeIdle = false;
							}
						} else if ((this.nCurrKeys & DOWN_PRESSED) != 0) {
							if (this.dodgeY <= this.dodgeMaxY) {
								this.dodgeY += 5;
								this.moveDirection = 2;

								this.dodgeMoved = true;
								this.dodgeIdle = false;
							}
						}
						if (this.nPressedKey != 0) {
							this.nPressedKey = 0;
							return;
						}
						break;
					case 5:
						if (this.nPressedKey != 0) {
							this.nPressedKey = 0;
							return;
						}
						break;
					case 6:
						if (this.nPressedKey != 0) {
							this.nPressedKey = 0;
							return;
						}
						break;
					case 7:
						if (this.nPressedKey != 0) {
							this.nPressedKey = 0;
							return;
						}
						break;
					case 8:
						// Score table: DOWN shows page two when there are more than five seats and
						// UP returns; the right soft key asks for the next game.
						if ((this.nCurrKeys & DOWN_PRESSED) != 0) {
							if (this.playerCount + 1 > 5) {
								this.showFirstPage = false;
							}
						} else {
							if ((this.nCurrKeys & UP_PRESSED) != 0 && !this.showFirstPage) {
								this.showFirstPage = true;
							}
						}
						if (this.nPressedKey == this.rightSoftKey) {
							this.nPressedKey = 0;
							this.resetGameState();
							this.lobbyState = 4;
							this.frameCounter = 0;
							this.atTable = true;
							this.screenState = 11;
							this.nextRequest = 3;
							this.sendNextRequest();
							return;
						}
						if (this.nPressedKey == this.leftSoftKey) {
							this.nPressedKey = 0;
							this.menuOpen = true;
							return;
						}
						break;
					case 9:
						// Help scrolls one line per frame, and the last line can scroll up to the
						// top.
						if ((this.nCurrKeys & UP_PRESSED) != 0) {
							--this.chatScroll;
							if (this.chatScroll < 0) {
								this.chatScroll = 0;
							}
						} else {
							if ((this.nCurrKeys & DOWN_PRESSED) != 0) {
								++this.chatScroll;
								if (this.chatScroll >= this.chatLines.size()) {
									this.chatScroll = (short)(this.chatLines.size() - 1);
								}
							}
						}
						if (this.nPressedKey == this.rightSoftKey) {
							this.nPressedKey = 0;
							if (this.helpFromTable) {
								this.battleState = 8;
								return;
							}
							this.battleState = 0;
							return;
						}
						break;
					case 10:
						if ((this.nCurrKeys & UP_PRESSED) != 0) {
							--this.chatScroll;
							if (this.chatScroll < 0) {
								this.chatScroll = 0;
							}
						} else {
							if ((this.nCurrKeys & DOWN_PRESSED) != 0) {
								++this.chatScroll;
								if (this.chatScroll >= this.chatLines.size()) {
									this.chatScroll = (short)Math.max(this.chatLines.size() - 1, 0);
								}
							}
						}
						// KEY_NUM0 closes the chat history, frees its frame images and returns to
						// standing with the banner back on.
						if (this.nPressedKey == KEY_NUM0) {
							this.nPressedKey = 0;
							this.topImage = null;
							this.topImageTrimmed = null;
							this.edgeImage = null;
							this.edgeImageTrimmed = null;
							System.gc();

							this.bannerVisible = true;
							this.battleState = 0;
						}
						break;
				}
				break;
			case 11:
				// After a lost connection any held or pressed key leaves: screenState 12 draws
				// nothing, everything is released and the controller is told code 1.
				if (this.lobbyState == 7) {
					if (this.nCurrKeys == 0 && this.nPressedKey == 0) {
						return;
					}
					this.nPressedKey = 0;
					controller.setWaiting(true);
					this.screenState = 12;
					this.resetGameState();
					this.releaseImages();
					this.connected = false;
					this.controller.onConnectionEvent((byte)1);
				} else {
					if (this.nPressedKey == this.rightSoftKey) {
						this.nPressedKey = 0;
						this.openChatForm();
						return;
					}
					if (this.nPressedKey == this.leftSoftKey) {
						this.nPressedKey = 0;
					}
				}
				break;
		}
	}

	/**
	 * Frame loop: about every 100 ms while connected it polls keys, sets dodgeIdle, handles server
	 * messages, paints and flushes; while not connected it checks once a second. It ends when
	 * stopRunning clears running.
	 */
	public final void run() {
		while (this.running) {
			if (this.connected) {
				// exitToMenu, which a request's thread may call, waits for the frame to end; a frame
				// after it does not run.
				synchronized (this) {
					// connected is read again under the lock because exitToMenu may clear it while
					// this thread waits.
					if (this.connected) {
						this.pollKeys();
						// dodgeIdle is set after pollKeys, so it is true only on frames with no
						// key held.
						if (this.battleState == 4 && this.nCurrKeys == 0) {
							this.dodgeIdle = true;
						}
						this.processServerMessages();
						this.paintScene(this.canvasGraphics);
						this.flushGraphics();
					}
				}
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			} else {
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Eight copies offset one pixel in each direction form a 1-pixel border around the centred
	 * text.
	 */
	private static void drawOutlinedText(String textStr, int x, int y, Graphics graphics, int anchor, int outlineColor, int textColor) {
		// 先用描边色在四周各画一遍
		graphics.setColor(outlineColor);
		graphics.drawString(textStr, x, y - 1, anchor);
		graphics.drawString(textStr, x, y + 1, anchor);
		graphics.drawString(textStr, x - 1, y - 1, anchor);
		graphics.drawString(textStr, x - 1, y + 1, anchor);
		graphics.drawString(textStr, x - 1, y, anchor);
		graphics.drawString(textStr, x + 1, y - 1, anchor);
		graphics.drawString(textStr, x + 1, y + 1, anchor);
		graphics.drawString(textStr, x + 1, y, anchor);

		// 再用文字色画在中间
		graphics.setColor(textColor);
		graphics.drawString(textStr, x, y, anchor);
	}

	/**
	 * Starts a fresh game state: clears positions, counters and flags, reloads the battle images
	 * freed by the result phase, and replaces the per-game arrays. timer and turn keep their
	 * values, and the old laid lines stay in lineStarts but are hidden by arrowCount 0.
	 */
	private void resetGameState() {
		this.attackKind = 5;
		this.battleState = 0;
		this.arrowCount = 0;
		this.playerSlot = 1;
		this.moveDirection = 0;
		this.wobbleA = 0;
		this.wobbleB = 0;
		this.wobbleC = 0;
		this.animStep = 0;
		this.aimDirection = 0;
		this.totalShots = 0;
		this.lastShot = 0;
		this.resultFrame = 0;
		this.nCurrKeys = 0;
		this.nPressedKey = 0;
		this.playerCount = 0;
		this.frameCounter = 0;
		this.bannerOffset = 0;
		this.helpFromTable = false;
		this.scoresShown = false;
		this.resetMenuState();
		this.shooting = false;
		this.batchDone = false;

		try {
			this.charsMoveImage = Image.createImage("/gamesm/charsmove.png");
			this.charsMoveFlipped = Image.createImage(this.charsMoveImage, 0, 0, this.charsMoveImage.getWidth(), this.charsMoveImage.getHeight(), Sprite.TRANS_MIRROR);
			this.charsDuobiImage = Image.createImage("/gamesm/charsduobi.png");
			this.duobiFlipped = Image.createImage(this.charsDuobiImage, 0, 0, this.charsDuobiImage.getWidth(), this.charsDuobiImage.getHeight(), Sprite.TRANS_MIRROR);
			this.charsTouzhiImage = Image.createImage("/gamesm/charstouzhi.png");
			this.touzhiFlipped = Image.createImage(this.charsTouzhiImage, 0, 0, this.charsTouzhiImage.getWidth(), this.charsTouzhiImage.getHeight(), Sprite.TRANS_MIRROR);
			this.zhuziImage = Image.createImage("/gamesm/zhuzi.png");
			this.zhuziRot180 = Image.createImage(this.zhuziImage, 0, 0, this.zhuziImage.getWidth(), this.zhuziImage.getHeight(), Sprite.TRANS_ROT180);
			this.zhuziRot90 = Image.createImage(this.zhuziImage, 0, 0, this.zhuziImage.getWidth(), this.zhuziImage.getHeight(), Sprite.TRANS_ROT90);
			this.zhuziRot270 = Image.createImage(this.zhuziImage, 0, 0, this.zhuziImage.getWidth(), this.zhuziImage.getHeight(), Sprite.TRANS_ROT270);
			this.sleeveImage = Image.createImage("/gamesm/sleeve.png");
			this.attackArrowImage = Image.createImage("/gamesm/attackarrow.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The old arrays are dropped and collected before the new ones are made, so both are never
		// held at once.
		this.paramValues = null;
		this.shotLog = null;
		this.arrowResults = null;
		this.arrowHit = null;
		this.shotState = null;

		System.gc();

		this.paramValues = new String[12];
		this.shotLog = new String[101][5];
		this.arrowResults = new String[12];
		this.arrowHit = new boolean[101];
		this.shotState = new short[101][5];

	}


	/**
	 * Runs on the event thread; only the last press before a frame is kept.
	 */
	public final void keyPressed(int keyCode) {
		this.nPressedKey = this.mapKeyCode(keyCode);
	}

	/**
	 * Soft keys, -20, KEY_NUM5 and KEY_NUM0 pass through as raw codes; anything else becomes its
	 * game action, which the handlers only treat as "some key", so direction presses act through
	 * getKeyStates instead.
	 */
	private int mapKeyCode(int keyCode) {
		if (keyCode == this.leftSoftKey) {
			return keyCode;
		}
		if (keyCode == this.rightSoftKey) {
			return keyCode;
		}
		if (keyCode == -20) {
			return keyCode;
		}
		if (keyCode == KEY_NUM5) {
			return keyCode;
		}
		if (keyCode == KEY_NUM0) {
			return keyCode;
		}
		return this.getGameAction(keyCode);
	}

	/**
	 * Draws the popup: one 16-pixel bar per label, slot 0 of popBarImage for the selected row and
	 * slot 1 otherwise, with label images from gamePopMenuImage stacked upward from labelBottom.
	 */
	private void drawMenu(Graphics graphics, int x, int top, int labelX, int labelBottom, int spacing, byte[] labels) {
		if (this.menuTopY == 0) {
			this.menuTopY = (short)top;
		}
		for (byte i = 0; i < labels.length; i++) {
			if (this.menuIndex == i) {
				drawImageClippedX(graphics, this.popBarImage, 0, 51, x, this.menuTopY + i * 16);
			} else {
				drawImageClippedX(graphics, this.popBarImage, 1, 51, x, this.menuTopY + i * 16);
			}

			if (this.menuIndex == i) {
				graphics.setColor(186, 84, 0);
			} else {
				graphics.setColor(0, 159, 249);
			}
			// Label i sits (count - 1 - i) * (12 + spacing) above the last one; with two labels
			// and spacing 4, label 0 is 16 pixels above label 1.
			drawImageClippedY(graphics, this.gamePopMenuImage, labels[i], 12, labelX, labelBottom - 14 - (labels.length - 1 - i) * (12 + spacing));
		}
	}

	private void resetMenuState() {
		this.menuIndex = 0;
		this.menuTopY = 0;
		this.menuOpen = false;
	}

	/**
	 * Paints the background; the first call after startGame also sets the font and layout, which
	 * must come before anything that reads fontHeight or FRAMES. Battle and lobby frames both
	 * start here.
	 */
	private void drawBackground(Graphics graphics) {
		if (this.layoutPending) {
			this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			graphics.setFont(this.font);
			this.fontHeight = (short)this.font.getHeight();
			this.layoutPending = false;
			initLayout();
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		// The left half is the mirrored copy and the right half the original from x 88, half of
		// 176.
		graphics.drawImage(this.bg2Flipped, 0, this.screenHeight - (this.bottomBarHeight - 1), Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawImage(this.bg2Image, 88, this.screenHeight - (this.bottomBarHeight - 1), Graphics.BOTTOM | Graphics.LEFT);
		if (this.battleState != 8) {
			graphics.drawImage(this.smmfImage, this.screenWidth / 2 - 1 - 36, this.screenHeight / 2 - 1 - 36, Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * Draws frame slotIndex of a vertical strip: the image is shifted up by slotIndex * slotHeight
	 * and clipped to one slot. Example: slot 3 of height 12 at y 100 draws the image at y 64 and
	 * shows its rows 36 to 47.
	 */
	private static void drawImageClippedY(Graphics graphics, Image image, int slotIndex, int slotHeight, int x, int y) {
		int originClipX = graphics.getClipX();
		int originClipY = graphics.getClipY();
		int originClipW = graphics.getClipWidth();
		int originClipH = graphics.getClipHeight();
		graphics.setClip(x, y, image.getWidth(), slotHeight);
		graphics.drawImage(image, x, y - slotIndex * slotHeight, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(originClipX, originClipY, originClipW, originClipH);
	}

	/**
	 * Same for a horizontal strip. A slotIndex of -1 places the image one slot to the right of the
	 * clip, so nothing is drawn.
	 */
	private static void drawImageClippedX(Graphics graphics, Image image, int slotIndex, int slotWidth, int x, int y) {
		int originClipX = graphics.getClipX();
		int originClipY = graphics.getClipY();
		int originClipW = graphics.getClipWidth();
		int originClipH = graphics.getClipHeight();
		graphics.setClip(x, y, slotWidth, image.getHeight());
		graphics.drawImage(image, x - slotIndex * slotWidth, y, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(originClipX, originClipY, originClipW, originClipH);
	}

	// 按行宽与分隔符 ￥ 把文本拆成多行, ~ 会被跳过
	private void wrapChatText(String text) {
		int len = text.length();
		int p;
		// Builds lines from pos: p grows until text[pos, p) is wider than lineWidth, then steps
		// back one and that line is emitted; a ￥ emits the line before it and restarts after it; a
		// ~ ends the segment and is skipped. Any tail is emitted at the end, and empty text adds
		// nothing.
		for (int pos = 0; pos < len; pos = p) {
			for (p = pos; p < len && text.charAt(p) != '~'; p++) {
				if (this.font.stringWidth(text.substring(pos, p)) > this.lineWidth) {
					p--;
					this.chatLines.addElement(text.substring(pos, p));
					break;
				}
				if (text.charAt(p) == '￥') {
					this.chatLines.addElement(text.substring(pos, p));
					pos = text.indexOf("￥", p) + 1;
				}
			}
			if (p >= len && p > pos) {
				this.chatLines.addElement(text.substring(pos, p));
			}
			if (p < len && text.charAt(p) == '~') {
				p++;
			}
		}
	}

	/**
	 * Matches the SM prefix of the server messages and requests.
	 */
	public final String getGameCode() {
		return "SM";
	}

	/**
	 * Same text as helpText, with newlines where helpText uses ￥.
	 */
	public final String getHelpText() {
		return "《十面埋伏游戏指南》\n      第1步:布局，通过操控小人来布置自己的竹箭，可以布横线、竖线与斜线，【确定】键为确定操作。要在60秒内以最快的速度射箭，每人最多射出（100÷总人数）的竹箭支数。\n      第2步：逃命，可以使用【↑】【↓】【←】【→】来移动, 同时游戏更支持45度移动）控制选择焦点上下左右移动。\n      点数获得规则：输的一方各扣5分，获得胜利的一方获得所有输的一方的点数或者是平分输的一方的点数。\n      玩家使用右软键可以进行聊天，数字键0可以打开和关闭聊天记录窗口。";
	}

	/**
	 * resume and pause only switch the frame loop and onServerData on and off; game state is kept.
	 */
	public final void resume() {
		this.connected = true;
	}

	public final void pause() {
		this.connected = false;
	}

	/**
	 * Runs on the event thread for the chat form. An empty line appends a warning item to the form
	 * and keeps it shown; otherwise the text is encoded, sent as request 5 and the canvas is shown
	 * again.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.cmdOk) {
			if (this.chatField.getString().length() < 1) {
				this.chatForm.append("不能发空信息!");
			} else {
				this.chatOutgoing = this.chatField.getString();
				this.chatOutgoing = TextCodec.encode(this.chatOutgoing);
				this.nextRequest = 5;
				this.sendNextRequest();
				this.display.setCurrent(this);
			}
		}
		if (command == this.cmdCancel) {
			this.display.setCurrent(this);
		}
	}
}
