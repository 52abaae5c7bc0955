/*
 * Runs the client side of a dice bluffing table on a fixed 176×204 MIDP canvas. A background
 * thread started by the constructor ticks every frameInterval milliseconds; each tick hands the
 * held key to the handler for the current screen, takes one queued server line from incoming,
 * polls for a chat message, then repaints. The static screen number picks both the paint routine
 * and the key handler. switchScreen loads the images and panels a screen needs and releaseScreen
 * drops those of the screen being left. Server lines such as "CN-BEGIN", "CN-TURN" and "CN-SHOW"
 * update the static player array and the bid fields, and player actions go out on short-lived
 * worker threads through the host's sendRequest.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BluffDiceCanvas extends Canvas implements Runnable, GameEvents {
    /**
     * Gates log: while false, log prints nothing, so the protocol tracing in processIncoming and
     * the workers costs only string building.
     */
    private static boolean debugEnabled = false;

    /**
     * Set when the in-game menu opens. While true, processIncoming leaves server lines queued, so
     * game state does not change under the menu.
     */
    private static boolean menuOpen = false;
    /**
     * Minimum milliseconds between loop ticks. It is 50 during play; leaveGame raises it to 100
     * and startGame sets it back to 50.
     */
    private long frameInterval = 50L;

    /**
     * Font metrics are taken once from the small system font, and all text layout (tableX,
     * nameWidth, messageWidth, helpVisibleLines) is derived from them.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Width of one wide ideograph. Layout code measures label columns in multiples of this width.
     */
    public static int charWidth = font.charWidth('\u5b57');
    public static int fontHeight = font.getHeight();
    /**
     * Height of the top bar art, chosen from the font height. loadFrameImages subtracts twice this
     * from 179 to size the centre panel: with a 16 px font it is 31, giving a panel 117 px tall.
     */
    public static int barHeight = fontHeight >= 17 ? 33 : 31;

    public final int KEY_POUND = 128;
    public final int KEY_STAR = 256;
    /**
     * Rules shown on the help screen. Each '~' is a forced line break for wrapText, and "~~" gives
     * an empty line. Menu selection 0 wraps it to helpTextWidth.
     */
    public static String rulesText = "\u5439\u725b\u6e38\u620f\u6307\u5357~~\u64cd\u4f5c\uff1a~\u6bcf\u4eba5\u4e2a\u9ab0\u5b50\uff0c\u3010\u2190\u3011\u3010\u2192\u3011\u7528\u6765\u9009\u62e9\u9ab0\u5b50\u9762\u6570\uff1b\u3010\u2191\u3011\u3010\u2193\u3011\u7528\u6765\u9009\u62e9\u9ab0\u5b50\u4e2a\u6570\uff0c\u9ab0\u6570\uff1d\u9ab0\u5b50\u4e2a\u6570*\u9ab0\u5b50\u9762\u6570\uff0c\u7136\u540e\u901a\u8fc7\u81ea\u5df1\u7684\u5224\u65ad\u9009\u62e9\u76f8\u4fe1\u6216\u8005\u4e0d\u76f8\u4fe1\uff0c\u76f8\u4fe1\u7684\u8bdd\u6e38\u620f\u7ee7\u7eed\u89c4\u5219\u4e00\u6837\uff0c\u4e0d\u76f8\u4fe1\u7684\u8bdd\u6e38\u620f\u7ed3\u675f\uff0c\u5c55\u793a\u7ed3\u679c\u3002\uff08\u5f53\u63b7\u51fa\u7684\u9ab0\u5b50\u9762\u6570\u662f1\u65f6\uff0c1\u5373\u4e3a\u738b\u724c\uff0c\u53ef\u5206\u522b\u5145\u5f53\u4efb\u4f55\u9ab0\u6570\uff0c\u7136\u800c\u5f531\u88ab\u5f53\u6210\u9ab0\u6570\u53eb\u51fa\u65f6\uff0c\u5219\u5931\u53bb\u738b\u724c\u7684\u4f5c\u7528\u3002\u6bcf\u5bb6\u6240\u558a\u51fa\u7684\u9ab0\u6570\u603b\u548c\u5fc5\u987b\u5927\u4e8e\u4e0a\u5bb6\uff0c\u82e5\u6000\u7591\u5bf9\u65b9\u5439\u725b\uff0c\u53ef\u558a\u5f00\u724c\u3002\uff09~\u8f93\u8d62\u89c4\u5219\uff1a~\u81ea\u5df1\u4e0d\u76f8\u4fe1\u522b\u4eba\u5f00\u76d8\uff0c\u522b\u4eba\u5439\u7834\u5219\u81ea\u5df1\u8d62\uff0c\u53cd\u4e4b\u5219\u8f93\u3002\u522b\u4eba\u4e0d\u76f8\u4fe1\u81ea\u5df1\u5f00\u76d8\uff0c\u81ea\u5df1\u5439\u7834\u5219\u81ea\u5df1\u8f93\uff0c\u53cd\u4e4b\u5219\u8d62\u3002~\u70b9\u6570\u83b7\u5f97\u89c4\u5219\uff1a~\u73a9\u5bb6\u8d62\u5f97\u70b9\u6570=\u9ab0\u6570\u00d71=\u80a1\u5b50\u4e2a\u6570\u00d7\u80a1\u5b50\u9762\u6570\u00d71\u3002\u73a9\u5bb6\u8f93\u7684\u70b9\u6570\uff1d\u524d\u4e00\u73a9\u5bb6\u53eb\u7684\u80a1\u6570\u3002\u73a9\u5bb6\u4e0d\u8f93\u4e0d\u8d62\u8005\u7684\u70b9\u6570\u4e0d\u53d8\uff0c\u82e5\u4e0d\u662f\u81ea\u5df1\u5f00\u76d8\u6216\u81ea\u5df1\u53eb\u522b\u4eba\u5f00\u76d8\uff0c\u5219\u4e0d\u8f93\u4e0d\u8d62\u3002~\u73a9\u5bb6\u4f7f\u7528\u53f3\u8f6f\u952e\u53ef\u4ee5\u8fdb\u884c\u804a\u5929\uff0c\u6570\u5b57\u952e0\u53ef\u4ee5\u6253\u5f00\u6216\u5173\u95ed\u804a\u5929\u8bb0\u5f55\u67e5\u770b\u804a\u5929\u4fe1\u606f\u3002";
    /**
     * Marquee texts drawn by drawHint. paintBidding shows index 0 when myTurnReady is set and 2
     * otherwise; paintDecision shows index 1 while decisionPanel.choice is 0.
     */
    public static String[] hints =   {"\u8bf7\u9009\u62e9\u70b9\u6570\u548c\u4e2a\u6570\uff0c\u65b9\u5411\u952e\u4e0a\u4e0b\u5de6\u53f3\u63a7\u5236\u65b9\u5411,\u4e2d\u95f4\u952e\u786e\u5b9a,1\u4e0d\u9009\u53ef\u505a\u767d\u642d", "\u7b49\u5f85\u5176\u4ed6\u4eba\u64cd\u4f5c\uff0c\u725b\u5934\u8df3\u52a8\u7684\u4eba\u6b63\u5728\u64cd\u4f5c", "\u65b9\u5411\u952e\u4e0a\u4e0b\u5de6\u53f3\u63a7\u5236\u65b9\u5411,\u4e2d\u95f4\u952e\u786e\u5b9a,\u70b9\u6570\u548c\u5fc5\u987b\u5927\u4e8e\u4e0a\u5bb6"};
    /**
     * Request kind of the most recently started worker thread (12 to 16 or 20), or -1. Any worker
     * that finishes resets it to -1, even if a newer one is still running.
     */
    public byte pendingAction;
    public String message;
    public boolean messageShowing;
    /**
     * Width of the chat ticker strip: 176 minus 20 and four character widths. With 12 px
     * characters that is 108. scrollX starts here so each message enters at the strip's right
     * edge.
     */
    private int messageWidth;
    private int scrollX;
    private int scrollCount;
    /**
     * Queue of chat texts for the ticker, created on the first polled message. The head is shown
     * until it has scrolled past twice.
     */
    private Vector messages;
    /**
     * Counts ticks while no ticker message is showing. tickNetwork polls the message source only
     * when it passes 10, so about every 11th tick.
     */
    private byte messageTimer;
    /**
     * Lines of wrapped help text. They are built when the help screen opens, and handleHelpScroll
     * nulls the field when that screen is left.
     */
    public Vector helpItems;
    private int helpScroll;
    /**
     * Number of help lines that fit in 144 px. With a 16 px font this is 9.
     */
    private byte helpVisibleLines;
    private int helpTextWidth;
    private Image chatTabImage;
    private Image topImage;
    private Image sideImage;
    private Image sideBarImage;
    /**
     * Counts of 7 px border tiles across and up the chat panel, rounded up by setChatPanelBounds.
     */
    private int chatColumns;
    private int chatRows;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Last five chat texts, oldest first; addChatLine drops the oldest when a sixth arrives.
     */
    private Vector chatLines;
    /**
     * When true, paint draws the chat panel over the screen, and the in-game key handlers pass
     * keys to scrollChat instead of their own actions.
     */
    private boolean chatOpen;
    private int chatScroll;
    private GameController host;
    private static Display display;
    private boolean running;

    /**
     * Current screen number: 0 roll, 1 bid, 2 decision, 3 to 5 results, 6 waiting, 7 continue, 9
     * help, 10 sound, 11 menu, 12 player stats, 13 end, 14 message box; -1 stops the per-tick work
     * in run.
     */
    private static byte screen;
    /**
     * Screen to return to from the menu, help, sound and stats screens. It is set when the menu
     * opens or setScreen is called.
     */
    private static byte previousScreen;
    /**
     * Mapped code of the held key, with 1000 meaning none. keyPressed sets it, and keyReleased and
     * handleKeyState reset it. A press is acted on only if it is still held at the next tick.
     */
    private static int keyCode = 1000;
    /**
     * Raw server lines waiting to be handled. onServerData appends them and processIncoming
     * removes one from the front per tick.
     */
    public Vector incoming;
    public static Image[] barImages;
    public static Image panelImage;
    public static Image[] circleImages;
    public static Image softkeyImage;
    public static Image diceImage;
    public static Image winRateImage;
    public static Image digitImage;
    public static Image headsImage;
    public static Image clockImage;
    public static Image clockGlyphs;
    public static Image bullImage;
    public static Image pointImage;
    public int blinkFrame;
    /**
     * Frames left on the turn timer, or -1 when it is off. drawCountdown (and paint while the menu
     * is up) decrements it and calls timeUp on the frame it reads 0.
     */
    public int countdown;
    public int diceFaceIndex;
    /**
     * Standing bid as {count, face}. resetRound sets {1, 1}, so the first bid only needs a count ×
     * face product above 1.
     */
    public int[] currentBid;
    /**
     * Bid being chosen as {count, face}. resetRound sets face 7, which the FIRE check in
     * handleBidKeys rejects until LEFT or RIGHT picks a real face.
     */
    public int[] proposedBid;
    /**
     * Element 1 is the face that was last bid. Element 0 is how many revealed dice count for that
     * face, computed when "CN-SHOW" arrives.
     */
    public int[] shownCount;
    /**
     * True until a bid names face 1. While true, every revealed 1 also counts toward
     * shownCount[0].
     */
    public boolean onesWild;
    public int animFrame;
    /**
     * Screen coordinates of the turn marker for pointer positions 0 bottom, 1 left, 2 opposite and
     * 3 right, indexed by turnSeat.
     */
    public static int[] pointerX = new int[]{26, 0, 127, 152};
    public static int[] pointerY = new int[]{159, 31, 9, 131};
    /**
     * Pointer position the marker slides away from, or -1 when it is resting and bobbing at
     * turnSeat.
     */
    public int animIndex;
    /**
     * Set when the standing bid already has every die at face 6 or more, so no higher bid exists.
     * The decision screen is then held at choice 2.
     */
    private boolean maxReached;
    /**
     * Each seat field holds the server player index shown at that screen position, or -1 when no
     * player sits there. assignSeats fills them and resetRound clears them.
     */
    public int seatOpposite;
    public int seatBottom;
    public int seatRight;
    public int seatLeft;

    /**
     * Server index of this device's player, found by matching the account name in "CN-BEGIN".
     */
    private static int localPlayer = 0;
    private static int playerCount = 0;
    /**
     * Pointer position of the player whose turn it is. -1 means no "CN-TURN" has arrived since the
     * last "CN-BEGIN".
     */
    private static int turnSeat = -1;
    /**
     * Server index from the latest "CN-TURN". paintRoll compares it with localPlayer to pick the
     * bid or decision screen once the dice have rolled.
     */
    private static int serverTurn = -1;
    private static PlayerState[] players;
    /**
     * When set, the next setPlayerCount allocates a new players array; startGame sets it.
     */
    private static boolean firstStart;
    /**
     * While true, handleKeyState ignores every key and "CN-WINLOSE" lines are skipped. The quit
     * worker sets it before sending its request.
     */
    private static boolean inputLocked;
    /**
     * Five faces drawn in the status bar. They are set from the local dice after the roll and set
     * back to 7 on the continue screen.
     */
    private byte[] barDice;
    private ChatPanel waitingPanel;
    private BidPanel bidPanel;
    private ResultPanel resultPanel;
    private DecisionPanel decisionPanel;
    private InputPanel rollPanel;
    private MenuPanel menu;
    private ChatView chatView;
    
    /**
     * Loop flag toggled by pause and resume. While false, the thread keeps sleeping but does no
     * input, network or painting work.
     */
    private static boolean renderEnabled = true;

    /**
     * Ticks counted while a request is in flight. At 1800 the game is left with reason 1, which at
     * the 50 ms interval means at least 90 seconds.
     */
    public int idleCount;
    public boolean idleCheck;
    private Vector chatWrapped;

    /**
     * Marquee x of the hint text and its fixed y. switchScreen resets x to 40 so each screen's
     * hint starts near the left of its window.
     */
    public int textScrollX;
    public int textY;
    /**
     * Player shown on the stats screen. The arrow keys skip localPlayer, and the default is player
     * 1 when the local player is 0, otherwise player 0.
     */
    private int selectedPlayer;
    /**
     * Arrow to highlight on the stats screen: -1 left, 1 right, 0 neither. keyReleased sets it
     * back to 0.
     */
    private int scrollDir;
    public String[] columnNames = {"\u7528\u6237\u540d", "\u6635\u79f0", "\u6027\u522b", "\u80dc\u7387", "\u70b9\u6570"};
    private boolean soundOn;
    /**
     * Chat text waiting to be sent. queueRequest appends to it and the request-20 worker takes out
     * what it finds.
     */
    private StringBuffer chatBuffer;
    private static String endText = "";
    private static String screenText = "";

    /**
     * Origin of the end-of-round score table. tableX centres six character widths plus a 16 px
     * gap: with 12 px characters, (176 − 72 − 16) >> 1 = 44.
     */
    public int tableX;
    public int tableY;

    /**
     * Nickname column width in the score table, four character widths. Wider names scroll inside
     * it.
     */
    public int nameWidth;
    /**
     * Current {x, y} of the sliding turn marker while animIndex is not -1.
     */
    private int[] pointerPos;
    private boolean animStarted;
    /**
     * 176×12 offscreen image for the bottom status bar. rebuildDiceBar redraws it and
     * drawBottomBar copies it each frame.
     */
    public static Image statusBar;

    /**
     * Set when FIRE is pressed with an invalid bid. The next key press clears it.
     */
    private boolean lowTotalWarn;

    /**
     * True when the local player's turn follows directly from the dice roll, false when it came
     * from "CN-TURN". It selects the bidding hint text.
     */
    public boolean myTurnReady;
    /**
     * Frames since the dice reveal finished on a result screen. It drives the result panel, then
     * the score table, then the switch to screen 7.
     */
    private int resultTimer;
    /**
     * revealIndex counts frames since the reveal began, one die per frame. revealX and revealY are
     * the top-left of the reveal grid.
     */
    private int revealIndex;
    private int revealX;
    private int revealY;

    /**
     * Sets up shared images and layout, then starts the loop thread. screen is left at -1, so the
     * loop does nothing each tick until startGame or a server line switches screens.
     */
    public BluffDiceCanvas(GameController host, Display display) {
        pendingAction = -1;
        // Ticker width, which leaves room for the soft key labels at both ends of the bottom bar.
        messageWidth = 176 - (20 + 4 * charWidth);
        scrollX = messageWidth;
        helpItems = new Vector();
        // Help lines shown at once: 144 px of text area divided by the font height.
        helpVisibleLines = (byte)(144 / fontHeight);
        helpTextWidth = 146;
        running = false;
        currentBid = new int[2];
        proposedBid = new int[2];
        shownCount = new int[2];
        animIndex = -1;
        maxReached = false;
        // Face 7 draws the same die frame as 0 (see drawDie).
        barDice = new byte[] {7, 7, 7, 7, 7};
        idleCount = 0;
        chatWrapped = new Vector();
        textScrollX = 40;
        textY = 118;
        selectedPlayer = 0;
        scrollDir = 0;
        chatBuffer = new StringBuffer();
        // Left edge of the score table, centring the six-character-wide table plus its 16 px
        // column gap.
        tableX = 176 - charWidth * 6 - 16 >> 1;
        tableY = 40;
        nameWidth = charWidth << 2;
        pointerPos = new int[2];
        animStarted = false;
        lowTotalWarn = false;
        myTurnReady = false;
        resultTimer = 0;
        revealIndex = 0;
        revealX = 0;
        revealY = 0;

        setFullScreenMode(true);
        this.host = host;
        BluffDiceCanvas.display = display;
        // resetRound is called before the screen fields are set, so the loop starts with seats
        // cleared and no timer running.
        resetRound();
        previousScreen = -1;
        screen = -1;
        incoming = new Vector();
        if (menu == null) {
            menu = new MenuPanel(this);
        }
        softkeyImage = loadImage("gamecn/softkey");
        headsImage = loadImage("heads");
        pointImage = loadImage("gamecn/point");
        digitImage = loadImage("gamecn/shuzibai");
        clockImage = loadImage("gamecn/time0");
        clockGlyphs = loadImage("gamecn/time1");
        topImage = loadImage("top");
        // Mirrored copy of a 33×19 cut of the top art. paintChat draws it to the left of the
        // centre and the unmirrored art to the right, forming a symmetric title tab.
        chatTabImage = Image.createImage(topImage, 0, 0, 33, 19, Sprite.TRANS_MIRROR);
        sideBarImage = loadImage("bian");
        // Mirrored 21×7 cut of the side art. paintChat clips 7 px windows of it for the left
        // border and top-left corner.
        sideImage = Image.createImage(sideBarImage, 0, 0, 21, 7, Sprite.TRANS_MIRROR);

        loadFrameImages();
        
        chatScroll = 0;
        // Chat panel spans the full width and six text lines plus 14 px of border, with its bottom
        // edge at y 179 just above the status bar. With a 16 px font that is 110 px tall.
        setChatPanelBounds(176, fontHeight * 6 + 14, 0, 179);

        // Starting the thread last means its first ticks see all images loaded, though it still
        // idles until screen leaves -1.
        startThread();
    }

    /**
     * Passes the flag to the host when one is set; leaveGame uses it to put the host back in its
     * waiting state.
     */
    public final void setWaiting(boolean waitingState) {
        if (host != null) host.setWaiting(waitingState);
    }

    /**
     * Stores panel geometry, where y is the panel's bottom edge, and counts the 7 px border tiles.
     * It also starts a new, empty chatLines.
     */
    private void setChatPanelBounds(int width, int height, int x, int y) {
        panelWidth = width;
        panelHeight = height;
        // Tile counts round up. A 176 px width gives (176 − 14) / 7 = 23 remainder 1, so 24
        // columns; a 110 px height gives 103 / 7 = 14 remainder 5, so 15 rows.
        chatColumns = (panelWidth - 14) / 7 + ((panelWidth - 14) % 7 == 0 ? 0 : 1);
        chatRows = (panelHeight - 7) / 7 + ((panelHeight - 7) % 7 == 0 ? 0 : 1);
        panelX = x;
        panelY = y;
        chatLines = new Vector();
    }

    /**
     * Keeps the last five chat texts and rebuilds chatWrapped from them.
     */
    private void addChatLine(String line) {
        if (chatLines.size() >= 5) chatLines.removeElementAt(0);
        chatLines.addElement(line);
        StringBuffer buf = new StringBuffer();
        // Texts are joined with '~' so wrapText starts each one on its own line; the last text
        // gets no trailing marker, so no empty line follows it.
        for (int i = 0; i < chatLines.size() - 1; i++) buf.append(new StringBuffer().append(chatLines.elementAt(i)).append("~").toString());
        buf.append(chatLines.elementAt(chatLines.size() - 1));
        // Wrapping to the panel width minus 20 matches the 10 px margins paintChat clips the text
        // to.
        chatWrapped = wrapText(buf.toString(), panelWidth - 20);
    }

    /**
     * Draws the chat panel upward from panelY: background fill, tiled left and right borders, a
     * top border row, a centred title tab, then up to six wrapped lines starting at chatScroll.
     */
    private void paintChat(Graphics g) {
        g.setColor(8356934);
        g.fillRect(panelX, panelY - panelHeight, panelWidth, panelHeight);
        g.setColor(7256);
        g.drawLine(panelX, panelY, panelY + panelWidth, panelY);
        int left = panelX;
        int top = panelY - 7;
        // Left border tiles run up from the bottom, one 7 px cell per row, each clipped so only
        // one tile of the strip shows.
        for (int row = 0; row < chatRows; row++) {
            g.setClip(left, top - row * 7, 7, 7);
            g.drawImage(sideImage, left, top - row * 7, Graphics.TOP | Graphics.LEFT);
        }
        // The right border draws sideBarImage 14 px to the left, so the clip shows a slice from
        // inside the strip rather than its left edge.
        int right = panelX + panelWidth - 7;
        for (int row = 0; row < chatRows; row++) {
            g.setClip(right, top - row * 7, 7, 7);
            g.drawImage(sideBarImage, right - 14, top - row * 7, Graphics.TOP | Graphics.LEFT);
        }
        // bottom here is the panel's top edge, because the panel grows upward from panelY.
        int bottom = panelY - panelHeight;
        g.setClip(panelX, bottom, 7, 7);
        g.drawImage(sideImage, panelX - 7, bottom, Graphics.TOP | Graphics.LEFT);
        int start = panelX + 7;
        for (int col = 0; col < chatColumns; col++) {
            g.setClip(start + col * 7, bottom, 7, 7);
            g.drawImage(sideBarImage, start + col * 7, bottom, Graphics.TOP | Graphics.LEFT);
        }
        int end = panelX + panelWidth - 7;
        g.setClip(end, bottom, 7, 7);
        g.drawImage(sideBarImage, end - 7, bottom, Graphics.TOP | Graphics.LEFT);
        // Title tab halves meet at the panel's horizontal centre, and the tab sits just above the
        // top border.
        int center = panelX + (panelWidth >> 1);
        bottom += 6;
        g.setClip(center - 33, bottom - 19, 33, 19);
        g.drawImage(chatTabImage, center, bottom, Graphics.BOTTOM | Graphics.RIGHT);
        g.setClip(center, bottom - 19, 33, 19);
        g.drawImage(topImage, center, bottom, Graphics.BOTTOM | Graphics.LEFT);
        // The clip is reset to the whole screen so the outlined title, which spans both tab
        // halves, is not cut off.
        g.setClip(0, 0, 176, 204);
        drawOutlinedText("\u804a\u5929\u8bb0\u5f55", center, bottom - 18, g, Graphics.TOP | Graphics.HCENTER, 5908232, 16777215);
        int clipLeft = panelX + 10;
        bottom += 6;
        g.setClip(clipLeft, bottom, panelWidth - 20, panelHeight - 14);
        // Text is clipped 10 px in from each side. At most six lines are drawn, fewer when
        // chatScroll is near the end of chatWrapped.
        for (int i = 0; i < 6 && chatScroll + i < chatWrapped.size(); i++) g.drawString((String)chatWrapped.elementAt(i + chatScroll), clipLeft, bottom + fontHeight * i, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Arms the idle watch and restarts its count; the worker threads call it before their blocking
     * request and clearIdleWatch after it.
     */
    public final void resetIdle() {
        idleCheck = true;
        idleCount = 0;
    }

    public final void clearIdleWatch() {
        idleCheck = false;
    }

    /**
     * resume and pause only toggle the loop's work flag; the thread itself keeps running.
     */
    public final void resume() {
        renderEnabled = true;
    }

    public final void pause() {
        renderEnabled = false;
    }

    /**
     * Clears per-round state. Seats go to -1 so drawSeats skips them until assignSeats runs on the
     * next "CN-BEGIN", and the timer is turned off.
     */
    private void resetRound() {
        idleCheck = false;
        menuOpen = false;
        inputLocked = false;
        maxReached = false;
        onesWild = true;
        chatOpen = false;
        seatOpposite = -1;
        seatBottom = -1;
        seatRight = -1;
        seatLeft = -1;
        currentBid[0] = 1;
        currentBid[1] = 1;
        proposedBid[0] = 2;
        // Face 7 here is a placeholder that the FIRE check rejects. The count starts at 2, the
        // lowest count the UP and DOWN keys allow.
        proposedBid[1] = 7;
        diceFaceIndex = 0;
        countdown = -1;
        animFrame = 0;
    }

    /**
     * Rules as one continuous string. It holds no '~' markers, so wrapText would add no forced
     * breaks to it.
     */
    public final String getHelpText() {
        return "\u5439\u725b\u6e38\u620f\u6307\u5357\u64cd\u4f5c\uff1a\u6bcf\u4eba5\u4e2a\u9ab0\u5b50\uff0c\u3010\u2190\u3011\u3010\u2192\u3011\u7528\u6765\u9009\u62e9\u9ab0\u5b50\u9762\u6570\uff1b\u3010\u2191\u3011\u3010\u2193\u3011\u7528\u6765\u9009\u62e9\u9ab0\u5b50\u4e2a\u6570\uff0c\u9ab0\u6570\uff1d\u9ab0\u5b50\u4e2a\u6570*\u9ab0\u5b50\u9762\u6570\uff0c\u7136\u540e\u901a\u8fc7\u81ea\u5df1\u7684\u5224\u65ad\u9009\u62e9\u76f8\u4fe1\u6216\u8005\u4e0d\u76f8\u4fe1\uff0c\u76f8\u4fe1\u7684\u8bdd\u6e38\u620f\u7ee7\u7eed\u89c4\u5219\u4e00\u6837\uff0c\u4e0d\u76f8\u4fe1\u7684\u8bdd\u6e38\u620f\u7ed3\u675f\uff0c\u5c55\u793a\u7ed3\u679c\u3002\uff08\u5f53\u63b7\u51fa\u7684\u9ab0\u5b50\u9762\u6570\u662f1\u65f6\uff0c1\u5373\u4e3a\u738b\u724c\uff0c\u53ef\u5206\u522b\u5145\u5f53\u4efb\u4f55\u9ab0\u6570\uff0c\u7136\u800c\u5f531\u88ab\u5f53\u6210\u9ab0\u6570\u53eb\u51fa\u65f6\uff0c\u5219\u5931\u53bb\u738b\u724c\u7684\u4f5c\u7528\u3002\u6bcf\u5bb6\u6240\u558a\u51fa\u7684\u9ab0\u6570\u603b\u548c\u5fc5\u987b\u5927\u4e8e\u4e0a\u5bb6\uff0c\u82e5\u6000\u7591\u5bf9\u65b9\u5439\u725b\uff0c\u53ef\u558a\u5f00\u724c\u3002\uff09\u8f93\u8d62\u89c4\u5219\uff1a\u81ea\u5df1\u4e0d\u76f8\u4fe1\u522b\u4eba\u5f00\u76d8\uff0c\u522b\u4eba\u5439\u7834\u5219\u81ea\u5df1\u8d62\uff0c\u53cd\u4e4b\u5219\u8f93\u3002\u522b\u4eba\u4e0d\u76f8\u4fe1\u81ea\u5df1\u5f00\u76d8\uff0c\u81ea\u5df1\u5439\u7834\u5219\u81ea\u5df1\u8f93\uff0c\u53cd\u4e4b\u5219\u8d62\u3002\u70b9\u6570\u83b7\u5f97\u89c4\u5219\uff1a\u73a9\u5bb6\u8d62\u5f97\u70b9\u6570=\u9ab0\u6570\u00d71=\u80a1\u5b50\u4e2a\u6570\u00d7\u80a1\u5b50\u9762\u6570\u00d71\u3002\u73a9\u5bb6\u8f93\u7684\u70b9\u6570\uff1d\u524d\u4e00\u73a9\u5bb6\u53eb\u7684\u80a1\u6570\u3002\u73a9\u5bb6\u4e0d\u8f93\u4e0d\u8d62\u8005\u7684\u70b9\u6570\u4e0d\u53d8\uff0c\u82e5\u4e0d\u662f\u81ea\u5df1\u5f00\u76d8\u6216\u81ea\u5df1\u53eb\u522b\u4eba\u5f00\u76d8\uff0c\u5219\u4e0d\u8f93\u4e0d\u8d62\u3002\u73a9\u5bb6\u4f7f\u7528\u53f3\u8f6f\u952e\u53ef\u4ee5\u8fdb\u884c\u804a\u5929\uff0c\u6570\u5b57\u952e0\u53ef\u4ee5\u6253\u5f00\u6216\u5173\u95ed\u804a\u5929\u8bb0\u5f55\u67e5\u770b\u804a\u5929\u4fe1\u606f\u3002";
    }

    /**
     * All layout in this class is fixed to a 176×204 screen; these getters report the same values.
     */
    public final int getScreenWidth() {
        return 176;
    }

    public final int getScreenHeight() {
        return 204;
    }

    /**
     * Draws the framed table background, then the status bar; most game screens start their paint
     * with this.
     */
    public final void paintFrame(Graphics g) {
        drawBackground(g);
        drawBottomBar(g);
    }

    /**
     * Loads "/" + path + ".png" from the application resources.
     */
    public final Image loadImage(String path) {
        try {
            return Image.createImage(new StringBuffer("/").append(path).append(".png").toString());
        } catch (Exception ex) {
            log(new StringBuffer("ERR IMAGE    :").append(path).toString());
            try {
                // On failure a 1×1 image is returned, so callers draw nothing instead of
                // dereferencing null. null comes back only if even that cannot be made.
                return Image.createImage(1, 1);
            } catch (Exception ex2) {
                return null;
            }
        }
    }

    /**
     * Only stores the mapped key; handling happens on the loop thread at its next tick.
     */
    public final void keyPressed(int key) {
        keyCode = mapKey(key);
    }

    /**
     * Release clears any key not yet handled, along with the stats arrow highlight.
     */
    public final void keyReleased(int key) {
        keyCode = 1000;
        scrollDir = 0;
    }

    /**
     * Closes the menu, clears chat history, stops per-tick work by setting screen -1, slows the
     * loop, and reports the reason to the host. In this class, 0 follows an acknowledged quit and
     * 1 every other exit.
     */
    public final void leaveGame(byte reason) {
        if (menu != null) menu.close();
        if (chatLines != null) chatLines.removeAllElements();
        if (chatWrapped != null) chatWrapped.removeAllElements();
        screen = -1;
        frameInterval = 100L;
        setWaiting(true);
        host.onConnectionEvent(reason);
    }

    private static GameSettings getPlayerData() {
        return PlayerRegistry.current();
    }

    /**
     * Draws the current screen; screens 8 and -1 paint nothing here. The chat panel is drawn last,
     * on top of everything else.
     */
    public final void paint(Graphics g) {
        g.setFont(font);
        switch (screen) {
            case 0:
                paintRoll(g);
                drawMessageScroll(g);
                break;
            case 1:
                paintBidding(g);
                drawMessageScroll(g);
                break;
            case 2:
                paintDecision(g);
                drawMessageScroll(g);
                break;
            case 3:
                paintWinResult(g);
                drawMessageScroll(g);
                break;
            case 4:
                paintLoseResult(g);
                drawMessageScroll(g);
                break;
            case 5:
                paintUninvolvedResult(g);
                drawMessageScroll(g);
                break;
            case 6:
                waitingPanel.paint(g);
                drawButtonBar(g, 5, 1);
                drawMessageScroll(g);
                break;
            case 7:
                paintContinue(g);
                drawMessageScroll(g);
                break;
            case 9:
                drawHelp(g);
                break;
            case 10:
                drawSound(g);
                break;
            case 11:
                drawButtonBar(g, -1, 3);
                menu.paint(g);
                // The menu screen keeps the turn timer running: countdown is decremented here as
                // drawCountdown would, so time still runs out while the menu is open.
                if (countdown < 0) return;
                if (countdown == 0) timeUp();
                countdown--;
                break;
            case 12:
                drawStats(g);
                break;
            case 13:
                paintFrame(g);
                drawSeats(g);
                drawEnd(g);
                break;
            case 14:
                drawMessageBox(g, screenText);
                break;
        }
        if (chatOpen) paintChat(g);
    }

    /**
     * Draws one hint as a marquee inside a 110 px window starting at x 33, moving it 4 px left per
     * frame.
     */
    private void drawHint(Graphics g, int idx) {
        g.setClip(33, textY, 110, 20);
        drawOutlinedText(hints[idx], textScrollX, textY, g, Graphics.TOP | Graphics.LEFT, 0, 16777215);
        textScrollX -= 4;
        // Once the text's right end passes the window's left edge, it restarts at 143, the
        // window's right edge.
        if (font.stringWidth(hints[idx]) + textScrollX < 33) textScrollX = 143;
        g.setClip(0, 0, 176, 204);
    }

    /**
     * Draws the string eight times at one-pixel offsets in the outline colour, then once in the
     * fill colour on top.
     */
    public final void drawOutlinedText(String s, int x, int y, Graphics g, int anchor, int outline, int fill) {
        g.setColor(outline);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.drawString(s, x - 1, y - 1, anchor);
        g.drawString(s, x - 1, y + 1, anchor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y - 1, anchor);
        g.drawString(s, x + 1, y + 1, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.setColor(fill);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Builds the rotated corner and bar images and draws the centre panel into an offscreen image
     * once, so drawBackground only copies images each frame.
     */
    private void loadFrameImages() {
        // Panel height is the 179 px play area minus the top and bottom bars; with barHeight 31 it
        // is 117.
        int panelH = 179 - (barHeight << 1);
        circleImages = new Image[4];
        barImages = new Image[4];
        circleImages[0] = loadImage("gamecn/yuan");
        barImages[0] = loadImage("gamecn/tiao");

        try {
            // Rotated copies of the corner and bar art.
            circleImages[1] = Image.createImage(circleImages[0], 0, 0, 32, 32, Sprite.TRANS_ROT90);
            circleImages[2] = Image.createImage(circleImages[0], 0, 0, 32, 32, Sprite.TRANS_ROT180);
            circleImages[3] = Image.createImage(circleImages[0], 0, 0, 32, 32, Sprite.TRANS_ROT270);
            // The side bars are cut at a fixed 31 px thickness; only the top copy uses barHeight.
            barImages[1] = Image.createImage(barImages[0], 0, 0, 176, 31, Sprite.TRANS_ROT90);
            barImages[2] = Image.createImage(barImages[0], 0, 0, 176, barHeight, Sprite.TRANS_ROT180);
            barImages[3] = Image.createImage(barImages[0], 0, 0, 176, 31, Sprite.TRANS_ROT270);
        } catch (Exception ex) {
            ex.printStackTrace();
            BluffDiceCanvas.log("error");
        }


        // Panel image is 114 px wide, matching the gap between the two side bars, which are drawn
        // at x 0 and 145.
        panelImage = Image.createImage(114, panelH);
        Graphics g;
        (g = panelImage.getGraphics()).setColor(39236);
        g.fillRect(0, 0, 114, panelH);
        Image jiaoImg = loadImage("gamecn/jiao");
        // Centre art is placed 16 px from the left and centred vertically for an 81 px height.
        g.drawImage(loadImage("gamecn/bg"), 16, panelH - 81 >> 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(jiaoImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(jiaoImg, 0, 0, 7, 7, Sprite.TRANS_ROT90, 114, 0, Graphics.TOP | Graphics.RIGHT);
        g.drawRegion(jiaoImg, 0, 0, 7, 7, Sprite.TRANS_ROT180, 114, panelH, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawRegion(jiaoImg, 0, 0, 7, 7, Sprite.TRANS_ROT270, 0, panelH, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(16773376);
        g.drawLine(0, 0, 114, 0);
        g.drawLine(113, 0, 113, panelH);
        g.drawLine(0, panelH - 1, 114, panelH - 1);
        g.drawLine(0, 0, 0, panelH);
        System.gc();
    }

    /**
     * Places the top and bottom bars, the two side bars, the four corner images and the centre
     * panel on fixed coordinates.
     */
    private static void drawBackground(Graphics g) {
        g.drawImage(barImages[2], 88, 0, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(barImages[0], 88, 179, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawImage(barImages[1], 0, 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(barImages[3], 145, 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(circleImages[0], 176, 179, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(circleImages[1], 0, 179, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(circleImages[2], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(circleImages[3], 176, 0, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(panelImage, 31, barHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Player stats screen for selectedPlayer: face with left and right arrows, then five labelled
     * rows.
     */
    private void drawStats(Graphics g) {
        drawPanel(g, 0, 0, 176, 204);
        // Vertical start centres five text rows plus the 24 px face. With a 16 px font, (204 − 80
        // − 24) >> 1 = 50.
        int panelY = 204 - columnNames.length * fontHeight - 24 >> 1;
        drawFace(g, players[selectedPlayer].headIndex, 30, panelY);
        // Each arrow is drawn in one colour while scrollDir points its way and in black otherwise,
        // so the arrow for the key being held stands out.
        if (scrollDir < 0) {
            g.setColor(16777215);
            g.fillTriangle(22, panelY + 12, 26, panelY + 8, 26, panelY + 16);
        } else {
            g.setColor(0);
            g.fillTriangle(22, panelY + 12, 26, panelY + 8, 26, panelY + 16);
        }
        if (scrollDir > 0) {
            g.setColor(16777215);
            g.fillTriangle(62, panelY + 12, 58, panelY + 8, 58, panelY + 16);
        } else {
            g.setColor(0);
            g.fillTriangle(62, panelY + 12, 58, panelY + 8, 58, panelY + 16);
        }
        panelY += 25;
        g.setColor(125, 0, 0);
        g.drawString(new StringBuffer(String.valueOf(columnNames[0])).append("\uff1a").append(players[selectedPlayer].userName).toString(), 15, panelY, Graphics.TOP | Graphics.LEFT);
        g.drawString(new StringBuffer(String.valueOf(columnNames[1])).append("\uff1a").append(players[selectedPlayer].nickName).toString(), 15, panelY + fontHeight, Graphics.TOP | Graphics.LEFT);
        g.drawString(new StringBuffer(String.valueOf(columnNames[2])).append("\uff1a").append(players[selectedPlayer].gender).toString(), 15, panelY + 2 * fontHeight, Graphics.TOP | Graphics.LEFT);
        g.drawString(new StringBuffer(String.valueOf(columnNames[3])).append("\uff1a").append(players[selectedPlayer].winRate).append("%").toString(), 15, panelY + 3 * fontHeight, Graphics.TOP | Graphics.LEFT);
        g.drawString(new StringBuffer(String.valueOf(columnNames[4])).append("\uff1a").append(players[selectedPlayer].points).toString(), 15, panelY + 4 * fontHeight, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u8fd4\u56de", 169, 199, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Sound settings screen: the current state plus labels for the left and right soft keys.
     */
    private void drawSound(Graphics g) {
        drawPanel(g, 0, 120, 176, 84);
        g.setColor(125, 0, 0);
        g.drawString(new StringBuffer("\u97f3\u6548\uff1a").append(soundOn ? "\u5f00" : "\u5173").toString(), 88, 120 + fontHeight, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u4fee\u6539", 7, 199, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("\u8fd4\u56de", 169, 199, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Rounded frame of several nested outlines around a light inner fill 7 px in from each edge.
     */
    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(235, 97, 0);
        g.fillRoundRect(x, y, w, h, 10, 10);
        g.setColor(0, 0, 0);
        g.drawRoundRect(x, y, w, h, 10, 10);
        g.setColor(161, 34, 0);
        g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 10, 10);
        g.setColor(125, 0, 0);
        g.drawRoundRect(x + 2, y + 2, w - 4, h - 4, 10, 10);
        g.setColor(255, 239, 250);
        g.fillRoundRect(x + 7, y + 7, w - 14, h - 14, 10, 10);
        g.setColor(255, 160, 160);
        g.drawRoundRect(x + 7, y + 7, w - 14, h - 14, 10, 10);
    }

    /**
     * Help screen: title, helpVisibleLines wrapped lines from helpScroll, and small arrows when
     * more text lies above or below.
     */
    private void drawHelp(Graphics g) {
        drawPanel(g, 0, 0, 176, 204);
        g.setColor(125, 0, 0);
        int textX = 176 - helpTextWidth >> 1;
        g.drawString("\u6e38\u620f\u5e2e\u52a9", 88, 10, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < helpVisibleLines && i + helpScroll < helpItems.size(); i++) g.drawString((String)helpItems.elementAt(helpScroll + i), textX, 30 + fontHeight * i, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u8fd4\u56de", 169, 199, Graphics.BOTTOM | Graphics.RIGHT);
        // The up arrow appears only when helpScroll is above 0; the down arrow only when lines
        // remain past the visible window.
        if (helpScroll > 0) for (int i = 0; i < 4; i++) g.drawLine(88 - i, 187 + i, 88 + i, 187 + i);
        if (helpVisibleLines + helpScroll < helpItems.size()) {
            for (int i = 0; i < 4; i++) g.drawLine(88 - i, 195 - i, 88 + i, 195 - i);
        }
    }

    /**
     * Loop body. It yields until frameInterval has passed since the last wake, does one tick if
     * enabled, then sleeps the remaining time minus 10 ms. Any exception ends the loop.
     */
    public final void run() {
        try {
            long lastWake = 0L;
            long frameEnd = 0L;
            while (running) {
                Thread.yield();
                long now;
                // Between ticks the thread yields rather than sleeping, so this check runs often.
                if ((now = System.currentTimeMillis()) - lastWake > frameInterval) {
                    if (renderEnabled && screen != -1) {
                        handleKeyState();
                        tickNetwork();
                        repaint();
                        serviceRepaints();
                        if (idleCheck) {
                            idleCount++;
                            if (idleCount >= 1800) {
                                clearIdleWatch();
                                leaveGame((byte)1);
                            }
                        }
                    }
                    frameEnd = System.currentTimeMillis();
                    // With a 50 ms interval and 15 ms of work the thread sleeps 25 ms. sleepFor
                    // skips zero or negative values when the work overran.
                    sleepFor(frameInterval - (frameEnd - now) - 10L);
                    lastWake = System.currentTimeMillis();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startThread() {
        running = true;
        new Thread(this).start();
    }

    public final void stopRunning() {
        running = false;
    }

    private static void sleepFor(long ms) {
        if (ms > 0L) try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Splits on every delimiter and keeps empty fields, so the result always has one more element
     * than there are delimiters: "a||b" gives "a", "", "b".
     */
    public static String[] split(String s, char delim) {
        Vector tmp = new Vector();
        int len = s.length();
        int start = 0;
        for (int i = 0; i < len; i++) if (s.charAt(i) == delim) {
            tmp.addElement(s.substring(start, i));
            start = i + 1;
        }
        // The text after the last delimiter is always added, so a trailing delimiter yields a
        // trailing empty string.
        tmp.addElement(s.substring(start, len));
        String[] result = new String[tmp.size()];
        for (int i = 0; i < result.length; i++) result[i] = new String((String)tmp.elementAt(i));
        return result;
    }

    public final String getGameCode() {
        return "CN";
    }

    /**
     * Splits a server reply on '|' and queues each non-empty piece as its own message for
     * processIncoming.
     */
    public final void onServerData(String raw) {
        String[] parts = split(raw, '|');
        for (int i = 0; i < parts.length; i++) {
            log(new StringBuffer("\u88ab\u52a8\u534f\u8bae data[").append(i).append("]=").append(parts[i]).toString());
            if (!parts[i].equals("")) incoming.addElement(parts[i]);
        }
    }

    /**
     * Handles at most one queued server line per tick. Fields are separated by single spaces, and
     * the line is removed once handled whatever its tag.
     */
    private void processIncoming() {
        if (menuOpen) return;
        if (incoming.size() == 0) return;
        log(new StringBuffer("(String)dlreStr.elementAt(0)=").append((String)incoming.elementAt(0)).append("...").toString());
        String[] parts;
        // "CN-BEGIN" carries five fields per player after the tag, so 11, 16 or 21 or more fields
        // mean 2, 3 or 4 players. With fewer than 11, the previous count is kept.
        if ((parts = split((String)incoming.elementAt(0), ' '))[0].equals("CN-BEGIN")) {
            if (parts.length >= 21) setPlayerCount(4);
            else if (parts.length >= 16) setPlayerCount(3);
            else if (parts.length >= 11) setPlayerCount(2);
            // Each player block is account, nickname, face index and gender flag. The block whose
            // account matches this device's sets localPlayer.
            String myName = getPlayerData().account;
            for (int i = 0; i < playerCount; i++) {
                int base = i * 5;
                if (parts[base + 1].equals(myName)) {
                    localPlayer = i;
                    if (localPlayer == 0) selectedPlayer = 1;
                    else selectedPlayer = 0;
                }
                players[i].userName = parts[base + 1];
                players[i].nickName = parts[base + 2];
                players[i].headIndex = Integer.parseInt(parts[base + 3]);
                players[i].gender = parts[base + 4].equals("1") ? "\u5973" : "\u7537";
            }
            assignSeats();
            turnSeat = -1;
            animIndex = -1;
            serverTurn = -1;
        } else if (parts[0].equals("CN-PARA")) {
            // "CN-PARA" carries a comma list of three values per player: points, wins and losses.
            String[] stats = split(parts[1], ',');
            for (int i = 0; i < playerCount; i++) {
                int off = 3 * i;
                players[i].points = stats[off];
                players[i].winRate = percentWin(Integer.parseInt(stats[off + 1]), Integer.parseInt(stats[off + 2]));
            }
            rebuildDiceBar();
        } else if (parts[0].equals("CN-DICE")) {
            // Five local dice, stored sorted; the roll screen animates them.
            for (int i = 0; i < 5; i++) players[localPlayer].dice[i] = (byte)Integer.parseInt(parts[i + 1]);
            sortDice(players[localPlayer].dice);
            switchScreen((byte)0);
        } else if (parts[0].equals("CN-TURN")) {
            serverTurn = Integer.parseInt(parts[1]);
            log(new StringBuffer("playerGameTURN=").append(turnSeat).toString());
            // The first "CN-TURN" after "CN-BEGIN" only places the marker, while the roll screen
            // is still showing. Later ones also choose between the bid and decision screens.
            if (turnSeat != -1) {
                setTurnSeat(serverTurn);
                if (localPlayer == serverTurn) {
                    // When it is the local turn but the standing bid already has every die showing
                    // 6, no higher bid exists, so the decision screen opens with choice 2 forced.
                    if (currentBid[0] >= playerCount * 5 && currentBid[1] >= 6) {
                        switchScreen((byte)2);
                        decisionPanel.choice = 2;
                        maxReached = true;
                    } else {
                        switchScreen((byte)1);
                        myTurnReady = false;
                    }
                } else switchScreen((byte)2);
            } else setTurnSeat(serverTurn);
        } else if (parts[0].equals("CN-HIM")) {
            // "CN-HIM" reports another player's bid as index, count and face. The local player's
            // own bid is ignored here because handleBidKeys already applied it.
            if (localPlayer != Integer.parseInt(parts[1])) {
                currentBid[0] = Integer.parseInt(parts[2]);
                currentBid[1] = Integer.parseInt(parts[3]);
                proposedBid[0] = currentBid[0];
                proposedBid[1] = currentBid[1];
                shownCount[1] = currentBid[1];
                if (currentBid[1] == 1) onesWild = false;
                // Example with two players: a bid of 10 sixes gives 10 ≥ 10 and 6 ≥ 6, so
                // maxReached is set and only choice 2 remains.
                if (currentBid[0] >= playerCount * 5 && currentBid[1] >= 6) {
                    decisionPanel.choice = 2;
                    maxReached = true;
                } else decisionPanel.choice = 1;
                resetCountdown();
            }
        } else if (parts[0].equals("CN-WINLOSE")) {
            // Results are ignored once input is locked for quitting, and also when the comma list
            // does not hold exactly two values per player.
            if (!inputLocked) {
                String[] results = split(parts[1], ',');
                if (results.length == playerCount * 2) {
                    for (int i = 0; i < playerCount; i++) {
                        players[i].result = (byte)Integer.parseInt(results[i * 2]);
                        players[i].scoreChange = results[i * 2 + 1];
                        switch (players[i].result) {
                            case 0:
                                if (localPlayer == i) switchScreen((byte)5);
                                break;
                            case 1:
                                if (localPlayer == i) switchScreen((byte)4);
                                // Result code 1 shows the loss screen, and its score change is
                                // given a leading '-' if the server sent none.
                                if (players[i].scoreChange.indexOf("-") == -1) players[i].scoreChange = new StringBuffer("-").append(players[i].scoreChange).toString();
                                break;
                            case 2:
                                if (localPlayer == i) switchScreen((byte)3);
                                break;
                        }
                    }
                }
            }
        } else if (parts[0].equals("CN-SHOW")) {
            // All dice arrive in player order, five per player. shownCount[0] counts dice equal to
            // the bid face, plus 1s while they are wild.
            String[] dice = split(parts[1], ',');
            shownCount[0] = 0;
            log(new StringBuffer(String.valueOf(onesWild)).append("diceCount[0]").append(shownCount[0]).append("diceCount[1]=").append(shownCount[1]).toString());
            for (int i = 0; i < playerCount; i++) {
                for (int die = 0; die < 5; die++) {
                    players[i].dice[die] = (byte)Integer.parseInt(dice[i * 5 + die]);
                    if (players[i].dice[die] == shownCount[1]) shownCount[0]++;
                    // Example: bid face 4, onesWild true, dice 1 4 4 2 6 give 3. If the bid face
                    // is 1, onesWild is already false, so each 1 is counted once.
                    if (onesWild && players[i].dice[die] == 1) shownCount[0]++;
                    log(new StringBuffer(String.valueOf(onesWild)).append("diceCount[0]=").append(shownCount[0]).toString());
                }
                sortDice(players[i].dice);
            }
        } else if (parts[0].equals("CN-RES")) log(new StringBuffer("data[1]=").append(parts[1]).toString());
        else if (parts[0].equals("CN-MISS")) {
            log(new StringBuffer("data[1]=").append(parts[1]).toString());
            runNetworkTask((byte)15);
        } else if (parts[0].equals("CN-END")) {}
        // Every line is removed here, unknown tags and "CN-END" included, so the queue always
        // advances.
        incoming.removeElementAt(0);
    }

    /**
     * Win percentage rounded down. No losses gives 99 and no wins gives 0; otherwise 3 wins and 1
     * loss give 75. Since wins/(wins+losses) < 1, the result never exceeds 99, which fits
     * drawNumber's two digits.
     */
    private static int percentWin(int wins, int losses) {
        if (losses == 0) return 99;
        if (wins == 0) return 0;
        return wins * 100 / (wins + losses);
    }

    /**
     * Request kinds: 12 sends the bid as "c=CN-OUT+count+face", 13 pass, 14 call, 15 quit, 16 next
     * round, 20 chat. Kinds 12 to 16 leave the game with reason 1 unless the reply starts with
     * "CN-OK".
     */
    private void runNetworkTask(final byte action) {
        pendingAction = action;
        // Each worker thread runs the request kind it was started with; pendingAction is set back
        // to -1 when a thread finishes. sendRequest blocks, so it runs off the game loop.
        new Thread() {
            public final void run() {
                String response = null;
                switch (action) {
                    case 12:
                        resetIdle();
                        String[] outReply = split(response = getHost(BluffDiceCanvas.this).sendRequest(new StringBuffer("c=CN-OUT+").append(proposedBid[0]).append("+").append(proposedBid[1]).toString()), '|');
                        log(new StringBuffer("out=").append(response).toString());
                        if (outReply[0].equals("CN-OK")) ;
                        else leaveGame((byte)1);
                        clearIdleWatch();
                        break;
                    case 13:
                        resetIdle();
                        String[] passReply = split(response = getHost(BluffDiceCanvas.this).sendRequest("c=CN-PASS"), '|');
                        log(new StringBuffer("pass=").append(response).toString());
                        if (passReply[0].equals("CN-OK")) ;
                        else leaveGame((byte)1);
                        clearIdleWatch();
                        break;
                    case 14:
                        resetIdle();
                        String[] callReply = split(response = getHost(BluffDiceCanvas.this).sendRequest("c=CN-CALL"), '|');
                        log(new StringBuffer("call=").append(response).toString());
                        if (callReply[0].equals("CN-OK")) ;
                        else leaveGame((byte)1);
                        clearIdleWatch();
                        break;
                    case 15:
                        resetIdle();
                        setInputLocked(true);
                        String[] quitReply = split(response = getHost(BluffDiceCanvas.this).sendRequest("c=CN-QUIT"), '|');
                        log(new StringBuffer("quit=").append(response).toString());
                        if (quitReply[0].equals("CN-OK")) leaveGame((byte)0);
                        else leaveGame((byte)1);
                        clearIdleWatch();
                        break;
                    case 16:
                        resetIdle();
                        String[] nextReply = split(response = getHost(BluffDiceCanvas.this).sendRequest("c=CN-NEXT"), '|');
                        log(new StringBuffer("next=").append(response).toString());
                        if (nextReply[0].equals("CN-OK")) ;
                        else leaveGame((byte)1);
                        clearIdleWatch();
                        break;
                    case 20:
                        // Chat requests clear pendingAction before sending, so a chat in flight
                        // never shows as a pending action.
                        pendingAction = -1;
                        // The chat text collected in chatBuffer is taken out of it, encoded and
                        // sent, whatever the reply; text added meanwhile stays for the next request.
                        String text = getChatBuffer(BluffDiceCanvas.this).toString();
                        getChatBuffer(BluffDiceCanvas.this).delete(0, text.length());
                        if ((response = getHost(BluffDiceCanvas.this).sendRequest(new StringBuffer("c=TALKTABLE+").append(TextCodec.encode(text)).toString())).equals("OK|")) log(new StringBuffer("TALKTABLE:").append(response).toString());
                        break;
                }
                pendingAction = -1;
            }
        }.start();
    }

    /**
     * Appends text to the chat buffer and starts a chat worker to send it.
     */
    public final void queueRequest(String msg) {
        chatBuffer.append(msg);
        runNetworkTask((byte)20);
    }

    /**
     * Brings the canvas back to the display and drops the chat view that openChatView created.
     */
    public final void showCanvas() {
        display.setCurrent(this);
        chatView = null;
    }

    /**
     * End screen: the end message box plus a prompt 40 px below the box's top edge.
     */
    private void drawEnd(Graphics g) {
        drawMessageBox(g, endText);
        drawOutlinedText("\u6309\u786e\u5b9a\u952e\u9000\u51fa\u6e38\u620f", 88, (204 - fontHeight - 30 >> 1) + 40, g, Graphics.TOP | Graphics.HCENTER, 0, 16777215);
    }

    /**
     * Sets the message-box text and switches screens directly, recording the old screen for a
     * later return.
     */
    private static void setScreen(String msg, byte newScreen) {
        screenText = msg;
        previousScreen = screen;
        screen = newScreen;
    }

    /**
     * Box is the text width plus 36 px wide and the font height plus 26 px tall, centred in the
     * 174 px above the bottom bars. With a 16 px font it is 42 tall at y 66; text wider than 140
     * px pins the box to x 0.
     */
    private static void drawMessageBox(Graphics g, String msg) {
        int boxW = font.stringWidth(msg) + 16 + 20;
        int boxH = fontHeight + 16 + 10;
        int boxX;
        if ((boxX = 176 - boxW >> 1) < 0) boxX = 0;
        int boxY = 204 - boxH - 30 >> 1;
        g.setColor(7798784);
        g.fillRoundRect(boxX, boxY, boxW, boxH, 10, 10);
        g.setColor(15623680);
        g.fillRoundRect(boxX + 2, boxY + 2, boxW - 4, boxH - 4, 10, 10);
        g.setColor(16772863);
        g.fillRoundRect(boxX + 6, boxY + 6, boxW - 12, boxH - 12, 10, 10);
        g.setColor(8192000);
        g.drawString(msg, boxX + 18, boxY + 13, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Maps a server player index to a pointer position (0 bottom, 1 left, 2 opposite, 3 right),
     * which indexes pointerX/pointerY. The previous position goes to animIndex so drawTurnPointer
     * slides the marker from there.
     */
    private void setTurnSeat(int activeSeat) {
        animIndex = turnSeat;
        // Two players only use positions 0 and 2, and three players 0, 1 and 3. An index that
        // matches no seat leaves turnSeat as it was.
        if (playerCount == 2) {
            if (activeSeat == seatBottom) turnSeat = 0;
            else if (activeSeat == seatOpposite) turnSeat = 2;
        } else if (playerCount == 3) {
            if (activeSeat == seatBottom) turnSeat = 0;
            else if (activeSeat == seatLeft) turnSeat = 1;
            else if (activeSeat == seatRight) turnSeat = 3;
        } else if (playerCount == 4) {
            if (activeSeat == seatBottom) turnSeat = 0;
            else if (activeSeat == seatLeft) turnSeat = 1;
            else if (activeSeat == seatOpposite) turnSeat = 2;
            else if (activeSeat == seatRight) turnSeat = 3;
        }
    }

    /**
     * Prepares a new game and shows the canvas on the waiting screen. Queued lines before the
     * first "CN-BEGIN" are discarded so stale traffic from an earlier game is not replayed.
     */
    public final void startGame() {
        int size = incoming.size();
        // Stops with "CN-BEGIN" still at the head of the queue, or with the queue empty.
        while (true) {
            String[] parts;
            if (size > 0) {
                if ((parts = split((String)incoming.elementAt(0), ' '))[0].equals("CN-BEGIN")) break;
                else incoming.removeElementAt(0);
                size = incoming.size();
            } else break;
        }
        rebuildDiceBar();
        frameInterval = 50L;
        resetRound();
        if (menu == null) menu = new MenuPanel(this);
        // Makes the next setPlayerCount allocate a new players array.
        firstStart = true;
        inputLocked = false;
        switchScreen((byte)6);
        display.setCurrent(this);
    }
    private int mapKey(int key) {
        // Digit keys, '#', '*' and the raw codes -21 and -22 pass through unchanged; -21 and -22
        // act as the two soft keys throughout. Everything else becomes a Canvas game action: UP 1,
        // LEFT 2, RIGHT 5, DOWN 6, FIRE 8. The fields KEY_POUND and KEY_STAR of this class hide
        // Canvas's key codes, hence Canvas. on those two.
        switch (key) {
            case Canvas.KEY_POUND:
            case KEY_NUM9:
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case Canvas.KEY_STAR:
            case -22:
            case -21:
                return key;
            default:
                return getGameAction(key);
        }
    }
    /**
     * Debug output to the console, produced only while debugEnabled is true.
     */
    public static void log(String text) {
        if (debugEnabled) System.out.println(text);
    }
    /**
     * Score table: a header row, then one row per player every 20 px with nickname and score
     * change.
     */
    private void drawScoreTable(Graphics g) {
        drawOutlinedText("\u6635\u79f0", tableX, tableY, g, Graphics.TOP | Graphics.LEFT, 0, 16777215);
        drawOutlinedText("\u8f93\u8d62", tableX + (charWidth << 2) + 16, tableY, g, Graphics.TOP | Graphics.LEFT, 0, 16777215);
        int rowOffset = 0;
        g.setColor(16777215);
        for (int i = 0; i < playerCount; i++) {
            rowOffset += 20;
            int w;
            // Names wider than nameWidth scroll 2 px per frame inside a clipped window and restart
            // once scrolled by their full width.
            if ((w = font.stringWidth(players[i].nickName)) > nameWidth) {
                g.setClip(tableX, tableY + rowOffset, nameWidth, fontHeight);
                players[i].nameScroll += 2;
                drawOutlinedText(players[i].nickName, tableX - players[i].nameScroll, tableY + rowOffset, g, Graphics.TOP | Graphics.LEFT, 0, 16777215);
                if (players[i].nameScroll >= w) players[i].nameScroll = 0;
                g.setClip(0, 0, 176, 204);
            } else drawOutlinedText(players[i].nickName, tableX, tableY + rowOffset, g, Graphics.TOP | Graphics.LEFT, 0, 16777215);
            drawOutlinedText(players[i].scoreChange, tableX + (charWidth << 2) + 16, tableY + rowOffset, g, Graphics.TOP | Graphics.LEFT, 0, 16777215);
        }
    }

    /**
     * Draws each occupied seat's win rate, name and face. The side seats appear only when both
     * left and right are filled, which happens with three or four players.
     */
    private void drawSeats(Graphics g) {
        if (seatOpposite >= 0) {
            g.setClip(61, 0, 26, 13);
            g.drawImage(winRateImage, 61, 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(101, 0, 13, 13);
            g.drawImage(winRateImage, 75, 0, Graphics.TOP | Graphics.LEFT);
            drawNumber(g, players[seatOpposite].winRate, 87, 2);
            g.setColor(16777215);
            g.drawString(players[seatOpposite].nickName, 88, 14, Graphics.TOP | Graphics.HCENTER);
            drawFace(g, players[seatOpposite].headIndex, 152, 0);
        }
        if (seatBottom >= 0) {
            g.setClip(61, 166, 26, 13);
            g.drawImage(winRateImage, 61, 166, Graphics.TOP | Graphics.LEFT);
            g.setClip(101, 166, 13, 13);
            g.drawImage(winRateImage, 75, 166, Graphics.TOP | Graphics.LEFT);
            drawNumber(g, players[seatBottom].winRate, 87, 168);
            g.setColor(16777215);
            g.drawString(players[seatBottom].nickName, 88, 166, Graphics.BOTTOM | Graphics.HCENTER);
            drawFace(g, players[seatBottom].headIndex, 0, 155);
        }
        // winRateImage is drawn in 13 px cells at shifted offsets, clipped one cell at a time, for
        // the side seats' labels.
        if (seatLeft >= 0 && seatRight >= 0) {
            g.setClip(0, 71, 13, 13);
            g.drawImage(winRateImage, 0, 71, Graphics.TOP | Graphics.LEFT);
            g.setClip(163, 71, 13, 13);
            g.drawImage(winRateImage, 163, 71, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 84, 13, 13);
            g.drawImage(winRateImage, -13, 84, Graphics.TOP | Graphics.LEFT);
            g.setClip(163, 84, 13, 13);
            g.drawImage(winRateImage, 150, 84, Graphics.TOP | Graphics.LEFT);
            drawNumber(g, players[seatLeft].winRate, 0, 99);
            drawVerticalText(g, players[seatLeft].nickName, 15, Graphics.TOP | Graphics.LEFT);
            drawFace(g, players[seatLeft].headIndex, 0, 0);
            drawNumber(g, players[seatRight].winRate, 163, 99);
            drawVerticalText(g, players[seatRight].nickName, 161, Graphics.TOP | Graphics.RIGHT);
            drawFace(g, players[seatRight].headIndex, 152, 155);
            g.setClip(0, 110, 13, 13);
            g.drawImage(winRateImage, -26, 110, Graphics.TOP | Graphics.LEFT);
            g.setClip(163, 110, 13, 13);
            g.drawImage(winRateImage, 137, 110, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 176, 204);
    }

    /**
     * targetSeat is a pointer position 0 to 3 used to index pointerX and pointerY.
     */
    private void drawTurnPointer(Graphics g, int targetSeat) {
        // slide the bull marker from the previous seat to the current one
        if (animIndex != -1) {
            if (!animStarted) {
                pointerPos[0] = pointerX[animIndex];
                pointerPos[1] = pointerY[animIndex];
                animStarted = true;
            }
            // The non-short-circuit & makes both axes step every frame. Moving from position 0
            // (26, 159) to 1 (0, 31), x arrives after 2 frames and y after 9, so the slide ends on
            // frame 9.
            if (moveToward(pointerPos, 0, pointerX[targetSeat], 15) & moveToward(pointerPos, 1, pointerY[targetSeat], 15)) {
                animIndex = -1;
                animStarted = false;
            }
            drawPointer(g, pointerPos[0], pointerPos[1], 1);
        } else {
            // At rest the marker bobs through frames 0 to 3, each shown for three ticks.
            if (animFrame >= 12) animFrame = 0;
            drawPointer(g, pointerX[targetSeat], pointerY[targetSeat], animFrame / 3);
            animFrame++;
        }
    }

    // steps arr[idx] toward target by d; returns true once it arrives
    private static boolean moveToward(int[] arr, int idx, int target, int d) {
        // Snaps to the target when within d, so the value never overshoots.
        if (arr[idx] == target) return true;
        else if (arr[idx] < target) {
            if (arr[idx] + d >= target) {
                arr[idx] = target;
                return true;
            }
            arr[idx] = arr[idx] + d;
        } else {
            if (arr[idx] - d <= target) {
                arr[idx] = target;
                return true;
            }
            arr[idx] -= d;
        }
        return false;
    }

    /**
     * The marker image is a strip of 24 px cells. Frames 1 and 2 both use the second cell, raised
     * 9 and 7 px; frame 3 uses the third cell. Other frame values draw nothing.
     */
    private static void drawPointer(Graphics g, int x, int y, int frame) {
        switch (frame) {
            case 0:
                g.setClip(x, y, 24, 20);
                g.drawImage(bullImage, x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.setClip(x, y - 9, 24, 20);
                g.drawImage(bullImage, x - 24, y - 9, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.setClip(x, y - 7, 24, 20);
                g.drawImage(bullImage, x - 24, y - 7, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                g.setClip(x, y, 24, 20);
                g.drawImage(bullImage, x - 48, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 176, 204);
    }

    /**
     * Draws a name one character per line, advancing fontHeight − 1 px per character.
     */
    private static void drawVerticalText(Graphics g, String text, int x, int anchor) {
        int len = text.length();
        // Start y centres the text in the 179 px play area using full line heights: 4 characters
        // at 16 px start at (179 − 64) >> 1 = 57.
        int startY = 179 - fontHeight * len >> 1;
        g.setColor(16777215);
        for (int i = 0; i < len; i++) {
            g.drawString(text.substring(i, i + 1), x, startY, anchor);
            startY += fontHeight - 1;
        }
    }

    /**
     * Draws 0 to 99 from a strip of 7×10 digit cells, where digit n sits at offset 7n.
     */
    private static void drawNumber(Graphics g, int value, int x, int y) {
        int tens = value / 10;
        int units = value % 10;
        // With no tens digit, the single digit moves 3 px right to stay roughly centred in the
        // two-digit space. For 75, the tens cell is at offset 49 and the units cell at 35.
        if (tens > 0) {
            g.setClip(x, y, 7, 10);
            g.drawImage(digitImage, x - tens * 7, y, Graphics.TOP | Graphics.LEFT);
            x += 7;
        } else x += 3;
        g.setClip(x, y, 7, 10);
        g.drawImage(digitImage, x - units * 7, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 204);
    }

    /**
     * Faces are 24 px cells in one strip; idx picks the cell.
     */
    private static void drawFace(Graphics g, int idx, int x, int y) {
        g.setClip(x, y, 24, 24);
        g.drawImage(headsImage, x - idx * 24, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 204);
    }

    /**
     * Redraws the status bar: a two-colour background, the local player's points, then the five
     * bar dice.
     */
    private void rebuildDiceBar() {
        if (statusBar == null) statusBar = Image.createImage(176, 12);
        if (players != null) {
            Graphics g;
            (g = statusBar.getGraphics()).setColor(16777215);
            g.fillRect(0, 0, 176, 6);
            g.setColor(16773376);
            g.fillRect(0, 6, 176, 6);
            int x;
            // Points text first, then five 10-px dice taken from barDice. Before the first
            // CN-BEGIN, players is null and the bar stays blank.
            if ((x = drawStatusText(g, players[localPlayer].points, 6, 2, 176, 12)) < 63) x = 63;
            for (int i = 0; i < 5; i++) {
                drawDie(g, x, 1, barDice[i]);
                x += 10;
            }
        }
    }

    /**
     * Copies the status bar, draws the blinking point icon, and outlines the bar.
     */
    private void drawBottomBar(Graphics g) {
        g.drawImage(statusBar, 0, 179, Graphics.TOP | Graphics.LEFT);
        // blinkFrame 0–2 shows the first 8 px cell and 3–5 the second. On 6 nothing is drawn and
        // it wraps, so the cycle is seven frames.
        if (blinkFrame < 3) {
            g.setClip(6, 181, 8, 8);
            g.drawImage(pointImage, 6, 181, Graphics.TOP | Graphics.LEFT);
        } else if (blinkFrame < 6) {
            g.setClip(6, 181, 8, 8);
            g.drawImage(pointImage, -2, 181, Graphics.TOP | Graphics.LEFT);
        } else blinkFrame = -1;
        blinkFrame++;
        g.setClip(0, 0, 176, 204);
        g.setColor(9255681);
        g.drawLine(0, 179, 176, 179);
        g.drawLine(0, 179, 0, 180);
        g.drawLine(175, 179, 175, 180);
        g.drawLine(0, 190, 176, 190);
        g.drawLine(0, 189, 0, 191);
        g.drawLine(175, 189, 175, 191);
    }

    private void setBarDice(byte[] dice) {
        // dice must hold at least five entries.
        for (int i = 0; i < 5; i++) barDice[i] = dice[i];
    }

    /**
     * Draws a points string with digit cells 7 px apart and '.' as a small dot. Any other
     * character makes Integer.parseInt throw, so s must hold only digits and dots.
     */
    private int drawStatusText(Graphics g, String s, int x, int y, int w, int h) {
        int len = s.length();
        x += 8;
        y--;
        for (int i = 0; i < len; i++) {
            String ch;
            // A dot advances 3 px before it is drawn, and the next digit starts at that same x.
            if ((ch = s.substring(i, i + 1)).equals(".")) {
                g.setClip(0, 0, w, h);
                g.setColor(0);
                x += 3;
                g.fillRect(x, y + 7, 3, 3);
                g.setColor(16777215);
                g.fillRect(x + 1, y + 8, 1, 1);
            } else {
                drawNumber(g, Integer.parseInt(ch), x, y);
                x += 7;
            }
        }
        // Returns the x for what follows, 7 px past the last character. For "12" it returns 35,
        // which rebuildDiceBar then raises to 63.
        return x + 7;
    }

    /**
     * Faces 1 to 6 use frames 0 to 5 of a 10-px strip. 0 uses the frame at offset 60, which is
     * also where the initial face 7 lands: (7 - 1) × 10 = 60.
     */
    private static void drawDie(Graphics g, int x, int y, int face) {
        if (face == 0) {
            g.setClip(x, y, 10, 10);
            g.drawImage(diceImage, x - 60, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(x, y, 10, 10);
            g.drawImage(diceImage, x - (face - 1) * 10, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 176, 204);
    }

    /**
     * Bottom soft-key bar. left and right pick 12 px rows of the soft-key image, so row 3 is drawn
     * 36 px up, and -1 leaves that side blank.
     */
    private static void drawButtonBar(Graphics g, int left, int right) {
        g.setColor(15425792);
        g.fillRoundRect(0, 191, 176, 13, 2, 2);
        g.setColor(16687401);
        g.drawRoundRect(0, 191, 176, 13, 2, 2);
        if (left >= 0) {
            g.setClip(4, 191, 25, 12);
            g.drawImage(softkeyImage, 4, 191 - 12 * left, Graphics.TOP | Graphics.LEFT);
        }
        if (right >= 0) {
            g.setClip(147, 191, 25, 12);
            g.drawImage(softkeyImage, 147, 191 - 12 * right, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 176, 204);
    }

    /**
     * Shows countdown >> 4 as minutes and seconds. The glyph for digit d sits at offset 7(d + 1);
     * the cell at offset 0 is drawn between the fields.
     */
    private void drawCountdown(Graphics g) {
        if (countdown < 0) return;
        int seconds = countdown >> 4;
        g.drawImage(clockImage, 64, 144, Graphics.BOTTOM | Graphics.LEFT);
        g.setClip(67, 135, 7, 6);
        g.drawImage(clockGlyphs, 60, 141, Graphics.BOTTOM | Graphics.LEFT);
        g.setClip(75, 135, 7, 6);
        // Minutes take a single glyph; the largest timer value is 969 >> 4 = 60 seconds, which
        // shows as 1:00.
        g.drawImage(clockGlyphs, 75 - 7 * (seconds / 60 + 1), 141, Graphics.BOTTOM | Graphics.LEFT);  // minutes
        g.setClip(83, 135, 7, 6);
        g.drawImage(clockGlyphs, 83, 141, Graphics.BOTTOM | Graphics.LEFT);
        g.setClip(91, 135, 7, 6);
        g.drawImage(clockGlyphs, 91 - 7 * (seconds / 10 % 6 + 1), 141, Graphics.BOTTOM | Graphics.LEFT);  // second tens
        g.setClip(99, 135, 7, 6);
        g.drawImage(clockGlyphs, 99 - 7 * (seconds % 10 + 1), 141, Graphics.BOTTOM | Graphics.LEFT);  // second ones
        // The quit request is sent on the frame where countdown reads 0, and countdown then drops
        // to -1, so it fires only once.
        if (countdown == 0) timeUp();
        countdown--;
        g.setClip(0, 0, 176, 204);
    }

    /**
     * 969 frames: the clock first shows 60 seconds and reaches 0 after 969 decrements.
     */
    private void resetCountdown() {
        countdown = 969;
    }

    /**
     * Running out of time sends the same quit request as leaving through the menu.
     */
    private void timeUp() {
        runNetworkTask((byte)15);
    }

    /**
     * Scrolls the head of messages 3 px per frame through the ticker strip. After two full passes
     * it is removed, and the ticker hides once the queue is empty.
     */
    private void drawMessageScroll(Graphics g) {
        if (messageShowing) {
            int barX = 176 - messageWidth >> 1;
            int barY = 204 - (fontHeight - 2);
            int textW = font.stringWidth((String)messages.elementAt(0));
            g.setClip(barX, 184, messageWidth, 20);
            g.setColor(255, 255, 255);
            g.fillRoundRect(barX, barY, messageWidth, fontHeight - 2, 6, 6);
            g.setColor(0);
            g.drawString((String)messages.elementAt(0), barX + scrollX, 204, Graphics.BASELINE | Graphics.LEFT);
            // A pass ends when the text's right end reaches the strip's left edge; scrollX then
            // returns to the right edge.
            if (textW + scrollX > 0) scrollX -= 3;
            else {
                scrollX = messageWidth;
                if (++scrollCount >= 2) {
                    scrollCount = 0;
                    messages.removeElementAt(0);
                    if (messages.size() <= 0) messageShowing = false;
                }
            }
            g.setClip(0, 0, 176, 204);
        }
    }

    /**
     * Replaces the canvas on the display with a new chat view; showCanvas switches back.
     */
    private void openChatView() {
        chatView = new ChatView(this);
        display.setCurrent(chatView);
    }

    private void scrollChat() {
        // Scrolling wraps: moving past the last line goes to 0, and moving before 0 goes to the
        // last line (to 0 while there is none).
        if (keyCode == DOWN) {
            // Example with 8 wrapped lines: DOWN at 7 goes to 0, and UP at 0 goes to 7.
            chatScroll++;
            if (chatScroll >= chatWrapped.size()) {
                chatScroll = 0;
                return;
            }
            return;
        }
        if (keyCode == UP) {
            chatScroll--;
            if (chatScroll < 0) {
                chatScroll = Math.max(chatWrapped.size() - 1, 0);
                return;
            }
            return;
        }
        if (keyCode == -22) {
            openChatView();
            return;
        }
        // Toggling the panel also returns the view to the first line.
        if (keyCode == KEY_NUM0) {
            chatOpen = !chatOpen;
            chatScroll = 0;
        }
    }

    /**
     * Keys during the dice roll: menu, chat and the chat panel toggle only, with no bidding.
     */
    private void handleRollKeys() {
        if (chatOpen) {
            scrollChat();
            return;
        }
        // The left soft key opens the menu with its four entries and saves the current screen for
        // the return. menuOpen also holds back server lines until the menu closes.
        if (keyCode == -21) {
            menu.open(new byte[]{2, 0, 3, 1});
            previousScreen = screen;
            screen = 11;
            menuOpen = true;
            return;
        }
        if (keyCode == -22) {
            openChatView();
        } else if (keyCode == KEY_NUM0) {
            chatOpen = !chatOpen;
            chatScroll = 0;
        }
    }

    /**
     * On the waiting screen the left soft key quits the table instead of opening the menu.
     */
    private void handleWaitingKeys() {
        if (chatOpen) {
            scrollChat();
            return;
        }
        if (keyCode == -21) {
            runNetworkTask((byte)15);
            return;
        }
        if (keyCode == -22) {
            openChatView();
            return;
        }
        if (keyCode == KEY_NUM0) {
            chatOpen = !chatOpen;
            chatScroll = 0;
        }
    }

    /**
     * Bidding keys: UP and DOWN change the count, LEFT and RIGHT the face, and FIRE sends the bid
     * if it beats the standing one.
     */
    private void handleBidKeys() {
        // Any key clears the invalid-bid warning; FIRE may set it again below.
        if (keyCode != 1000) lowTotalWarn = false;
        if (chatOpen) {
            scrollChat();
            return;
        }
        switch (keyCode) {
            case -21:
                menu.open(new byte[]{2, 0, 3});
                previousScreen = screen;
                screen = 11;
                menuOpen = true;
                break;
            case -22:
                openChatView();
                break;
            case UP:
                // The count wraps within 2 to five times the player count: with two players, UP at
                // 2 goes to 10 and DOWN at 10 goes to 2.
                if (--proposedBid[0] < 2) {
                    proposedBid[0] = playerCount * 5;
                    break;
                }
                break;
            case DOWN:
                if (++proposedBid[0] > playerCount * 5) {
                    proposedBid[0] = 2;
                    break;
                }
                break;
            case LEFT:  // previous dice face
                // The face index is held within 0 to 5. A value of 6 or more is first brought back
                // into range, to 5 on LEFT and 0 on RIGHT.
                if (diceFaceIndex < 6) {
                    diceFaceIndex--;
                    if (diceFaceIndex < 0) diceFaceIndex = 0;
                } else {
                    diceFaceIndex = 5;
                }
                proposedBid[1] = diceFaceIndex + 1;
                break;
            case RIGHT:  // next dice face
                if (diceFaceIndex < 6) {
                    diceFaceIndex++;
                    if (diceFaceIndex > 5) diceFaceIndex = 5;
                } else {
                    diceFaceIndex = 0;
                }
                proposedBid[1] = diceFaceIndex + 1;
                break;
            case FIRE:  // OK
                // A bid must have count at least 2, a face from 1 to 6, and a product above the
                // standing one: over 3 × 4 = 12, the bid 4 × 3 = 12 is refused and 5 × 3 = 15 is
                // sent.
                if (proposedBid[0] >= 2 && proposedBid[1] > 0 && proposedBid[1] < 7 && proposedBid[0] * proposedBid[1] > currentBid[0] * currentBid[1]) {
                    runNetworkTask((byte)12);
                    log(new StringBuffer("mydice[1]=").append(proposedBid[1]).toString());
                    if (proposedBid[1] == 1) onesWild = false;
                    shownCount[1] = proposedBid[1];
                    diceFaceIndex = 0;
                    switchScreen((byte)2);
                } else lowTotalWarn = true;
                break;
            case KEY_NUM0:
                chatOpen = !chatOpen;
                chatScroll = 0;
        }
    }

    /**
     * Decision keys: choices 1 and 2 send requests 13 and 14 on FIRE. Choice 0 means nothing is
     * selectable, so the arrow keys do nothing.
     */
    private void handleDecisionKeys() {
        if (chatOpen) {
            scrollChat();
            return;
        }
        switch (keyCode) {
            case -21:
                menu.open(new byte[]{2, 0, 3});
                previousScreen = screen;
                screen = 11;
                menuOpen = true;
                break;
            case -22:
                openChatView();
                break;
            case LEFT:
                if (decisionPanel.choice <= 0) break;
                else {
                    // With maxReached, the arrows keep the choice at 2 rather than moving it.
                    if (maxReached) {
                        decisionPanel.choice = 2;
                        break;
                    }
                    decisionPanel.moveLeft();
                    break;
                }
            case RIGHT:
                if (decisionPanel.choice <= 0) break;
                else {
                    if (maxReached) {
                        decisionPanel.choice = 2;
                        break;
                    }
                    decisionPanel.moveRight();
                    break;
                }
            case FIRE:  // OK
                // Choice 1 restarts the timer after sending; choice 2 leaves the timer as it was.
                // In both cases the choice drops to 0 so a repeated FIRE does nothing.
                if (decisionPanel.choice == 1) {
                    decisionPanel.choice = 0;
                    runNetworkTask((byte)13);
                    resetCountdown();
                } else if (decisionPanel.choice == 2) {
                    decisionPanel.choice = 0;
                    maxReached = false;
                    runNetworkTask((byte)14);
                }
                break;
            case KEY_NUM0:
                chatOpen = !chatOpen;
                chatScroll = 0;
        }
    }

    /**
     * Network part of a tick: one server line, then, if the ticker is idle, a periodic poll for a
     * chat message.
     */
    private void tickNetwork() {
        processIncoming();
        // A new message is fetched only while the ticker is idle, so messages are polled one at a
        // time.
        if (!messageShowing) {
            messageTimer++;
            if (messageTimer > 10) {
                messageTimer = 0;
                message = MessageSource.getInstance().pollChatMessage();
                if (message != null) {
                    if (messages == null) messages = new Vector();
                    log(new StringBuffer("message:").append(message).toString());
                    messages.addElement(message);
                    addChatLine(message);
                    messageShowing = true;
                }
            }
        }
    }

    /**
     * Win-result keys: same menu, chat and panel handling as the roll screen, with the shorter
     * three-entry menu.
     */
    private void handleWinResultKeys() {
        if (chatOpen) {
            scrollChat();
            return;
        }
        if (keyCode == -21) {
            menu.open(new byte[]{2, 0, 3});
            previousScreen = screen;
            screen = 11;
            menuOpen = true;
            return;
        }
        if (keyCode == -22) {
            openChatView();
        } else if (keyCode == KEY_NUM0) {
            chatOpen = !chatOpen;
            chatScroll = 0;
        }
    }

    /**
     * Loss-result keys: same handling as the win screen.
     */
    private void handleLoseResultKeys() {
        if (chatOpen) {
            scrollChat();
            return;
        }
        if (keyCode == -21) {
            menu.open(new byte[]{2, 0, 3});
            previousScreen = screen;
            screen = 11;
            menuOpen = true;
            return;
        }
        if (keyCode == -22) {
            openChatView();
        } else if (keyCode == KEY_NUM0) {
            chatOpen = !chatOpen;
            chatScroll = 0;
        }
    }

    /**
     * Keys for a player who neither won nor lost the round: same handling as the other result
     * screens.
     */
    private void handleUninvolvedResultKeys() {
        if (chatOpen) {
            scrollChat();
            return;
        }
        if (keyCode == -21) {
            menu.open(new byte[]{2, 0, 3});
            previousScreen = screen;
            screen = 11;
            menuOpen = true;
            return;
        }
        if (keyCode == -22) {
            openChatView();
        } else if (keyCode == KEY_NUM0) {
            chatOpen = !chatOpen;
            chatScroll = 0;
        }
    }

    /**
     * The right soft key sends the next-round request and returns to waiting with round state
     * reset; the left opens the menu with its own entry list.
     */
    private void handleContinueKeys() {
        if (keyCode == -22) {
            runNetworkTask((byte)16);
            resetRound();
            switchScreen((byte)6);
            maxReached = false;
        } else if (keyCode == -21) {
            menu.open(new byte[]{1, 0, 3});
            previousScreen = screen;
            screen = 11;
            menuOpen = true;
        }
    }

    /**
     * Dispatches the held key to the current screen's handler once per tick.
     */
    private void handleKeyState() {
        if (inputLocked) return;
        // 1000 means no key is pending
        if (keyCode == 1000) return;
        switch (screen) {
            case 0:
                handleRollKeys();
                break;
            case 1:
                handleBidKeys();
                break;
            case 2:
                handleDecisionKeys();
                break;
            case 3:
                handleWinResultKeys();
                break;
            case 4:
                handleLoseResultKeys();
                break;
            case 5:
                handleUninvolvedResultKeys();
                break;
            case 6:
                handleWaitingKeys();
                break;
            case 7:
                handleContinueKeys();
                break;
            case 9:
                handleHelpScroll();
                break;
            case 10:
                handleSoundToggle();
                break;
            case 11:
                handleMenuKeys();
                break;
            case 12:
                handleSeatKeys();
                break;
            case 13:
                handleEndKeys();
                break;
        }
        // Clearing keyCode after dispatch means a held key acts once, not on every tick.
        keyCode = 1000;
    }

    /**
     * FIRE on the end screen leaves the game with reason 1.
     */
    private void handleEndKeys() {
        if (keyCode == FIRE) leaveGame((byte)1);
    }

    /**
     * Menu keys: UP and DOWN move the selection, the right soft key returns to the saved screen,
     * and FIRE opens the chosen entry.
     */
    private void handleMenuKeys() {
        switch (keyCode) {
            case FIRE:
                switch (menu.getSelection()) {
                    case 0:
                        helpItems = wrapText(rulesText, helpTextWidth);
                        screen = 9;
                        break;
                    // Entries 1 and 2 both send a quit and show a wait box; menuOpen stays set, so
                    // queued server lines are held meanwhile.
                    case 1:
                    case 2:
                        runNetworkTask((byte)15);
                        setScreen("\u8bf7\u7a0d\u5019...", (byte)14);
                        break;
                    case 3:
                        screen = 12;
                        break;
                    case 4:
                        screen = 10;
                        break;
                }
                menu.close();
                break;
            case -22:
                menu.close();
                screen = previousScreen;
                menuOpen = false;
                break;
            case UP:
                menu.moveUp();
                break;
            case DOWN:
                menu.moveDown();
                break;
        }
    }

    /**
     * Stats screen keys: LEFT and RIGHT cycle through players, the right soft key returns.
     */
    private void handleSeatKeys() {
        switch (keyCode) {
            case -22:
                selectedPlayer = 0;
                screen = previousScreen;
                menuOpen = false;
                break;
            case LEFT:
                // Stepping skips the local player. With two players and localPlayer 0, LEFT from 1
                // reaches 0, skips it, and wraps back to 1.
                if (--selectedPlayer < 0) selectedPlayer = players.length - 1;
                if (selectedPlayer == localPlayer) {
                    if (--selectedPlayer < 0) selectedPlayer = players.length - 1;
                }
                scrollDir = -1;
                break;
            case RIGHT:
                if (++selectedPlayer >= players.length) selectedPlayer = 0;
                if (selectedPlayer == localPlayer) {
                    if (++selectedPlayer >= players.length) selectedPlayer = 0;
                }
                scrollDir = 1;
                break;
        }
    }

    /**
     * The left soft key flips sound and writes it to the shared player settings; the right soft
     * key returns.
     */
    private void handleSoundToggle() {
        if (keyCode == -21) {
            soundOn = !soundOn;
            getPlayerData().soundOn = soundOn;
        } else if (keyCode == -22) {
            screen = previousScreen;
            menuOpen = false;
        }
    }

    /**
     * Help keys: UP and DOWN scroll the wrapped rules, and the right soft key returns and frees
     * the lines.
     */
    private void handleHelpScroll() {
        switch (keyCode) {
            case -22:
                screen = previousScreen;
                menuOpen = false;
                helpItems.removeAllElements();
                helpItems = null;
                break;
            case UP:
                if (--helpScroll < 0) {
                    helpScroll = 0;
                    break;
                }
                break;
            case DOWN:
                // DOWN stops once the last visible line is the last help line, at helpItems.size()
                // − helpVisibleLines.
                if (++helpScroll >= helpItems.size() - helpVisibleLines) helpScroll = helpItems.size() - helpVisibleLines;
                break;
        }
    }

    // splits on '~' and wraps lines wider than maxW
    public final Vector wrapText(String str, int maxW) {
        Vector lines = new Vector();
        int len = str.length();
        int i = 0;
        while (i < len) {
            int j = i;
            while (j < len && str.charAt(j) != '~') {
                // A line grows one character at a time until the text so far is wider than maxW,
                // then drops its last character. The next line starts at the dropped character.
                if (font.stringWidth(str.substring(i, j)) > maxW) {
                    j--;
                    break;
                }
                j++;
            }
            lines.addElement(str.substring(i, j));
            i = j;
            if (i < len && str.charAt(i) == '~') i++;
        }
        return lines;
    }

    /**
     * Roll screen. Once rollPanel.paintDice reports it has finished, the dice are copied to the
     * status bar and the screen moves to bidding if serverTurn is local, otherwise to the decision
     * screen.
     */
    private void paintRoll(Graphics g) {
        paintFrame(g);
        drawSeats(g);
        if (rollPanel.paintDice(g, players[localPlayer].dice)) {
            setBarDice(players[localPlayer].dice);
            rebuildDiceBar();
            if (localPlayer == serverTurn) {
                switchScreen((byte)1);
                myTurnReady = true;
            } else switchScreen((byte)2);
        }
        drawButtonBar(g, 0, 1);
    }

    /**
     * Bidding screen: standing bid, proposed bid, timer, warning, hint and turn marker, drawn over
     * the table.
     */
    private void paintBidding(Graphics g) {
        paintFrame(g);
        drawSeats(g);
        drawButtonBar(g, 0, 1);
        bidPanel.drawCurrentBid(g, 64, currentBid[0], currentBid[1]);
        bidPanel.drawProposedBid(g, diceFaceIndex, proposedBid[0], proposedBid[1]);
        drawCountdown(g);
        if (lowTotalWarn) {
            g.setColor(16777215);
            g.drawString("\u603b\u70b9\u6570\u592a\u5c0f", 88, 112, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (myTurnReady) drawHint(g, 0);
        else drawHint(g, 2);
        drawTurnPointer(g, turnSeat);
    }

    /**
     * Decision screen. The standing bid is drawn only while a choice is active, and the hint only
     * while choice is 0.
     */
    private void paintDecision(Graphics g) {
        paintFrame(g);
        drawSeats(g);
        drawButtonBar(g, 0, 1);
        decisionPanel.paint(g);
        if (decisionPanel.choice > 0) bidPanel.drawCurrentBid(g, 64, currentBid[0], currentBid[1]);
        if (maxReached) {
            g.setColor(16777215);
            g.drawString("\u603b\u70b9\u6570\u6700\u5927", 88, 67, Graphics.BASELINE | Graphics.HCENTER);
        }
        drawCountdown(g);
        if (decisionPanel.choice == 0) drawHint(g, 1);
        drawTurnPointer(g, turnSeat);
    }

    /**
     * Reveal runs playerCount × 5 + 30 frames: one die per frame, then 30 frames holding the full
     * grid. Afterwards frames 1–85 show the win panel, 86–105 the score table, and then the
     * continue screen.
     */
    private void paintWinResult(Graphics g) {
        paintFrame(g);
        if (revealIndex < playerCount * 5 + 30) {
            drawReveal(g);
            drawOutlinedText(new StringBuffer("\u7ed3\u679c\u4e3a").append(shownCount[0]).append("\u4e2a").append(shownCount[1]).toString(), 88, 32, g, Graphics.TOP | Graphics.HCENTER, 0, 16777215);
        } else {
            resultTimer++;
            if (resultTimer > 105) {
                switchScreen((byte)7);
                resultTimer = 0;
            } else if (resultTimer > 85) drawScoreTable(g);
            else if (resultTimer > 0) resultPanel.paintWin(g);
        }
        drawButtonBar(g, 0, 1);
    }

    /**
     * Same reveal as the win screen. Afterwards frames 1–60 show the loss panel, 61–90 the score
     * table, and then the continue screen.
     */
    private void paintLoseResult(Graphics g) {
        paintFrame(g);
        if (revealIndex < playerCount * 5 + 30) {
            drawReveal(g);
            drawOutlinedText(new StringBuffer("\u7ed3\u679c\u4e3a").append(shownCount[0]).append("\u4e2a").append(shownCount[1]).toString(), 88, 32, g, Graphics.TOP | Graphics.HCENTER, 0, 16777215);
        } else {
            resultTimer++;
            if (resultTimer > 90) {
                switchScreen((byte)7);
                resultTimer = 0;
            } else if (resultTimer > 60) drawScoreTable(g);
            else if (resultTimer > 0) resultPanel.paintLose(g);
        }
        drawButtonBar(g, 0, 1);
    }

    /**
     * Same reveal, then frames 1–25 show a plain text line, 26–55 the score table, then the
     * continue screen.
     */
    private void paintUninvolvedResult(Graphics g) {
        paintFrame(g);
        if (revealIndex < playerCount * 5 + 30) {
            drawReveal(g);
            drawOutlinedText(new StringBuffer("\u7ed3\u679c\u4e3a").append(shownCount[0]).append("\u4e2a").append(shownCount[1]).toString(), 88, 32, g, Graphics.TOP | Graphics.HCENTER, 0, 16777215);
        } else {
            resultTimer++;
            if (resultTimer > 55) {
                switchScreen((byte)7);
                resultTimer = 0;
            } else if (resultTimer > 25) drawScoreTable(g);
            else if (resultTimer > 0) drawOutlinedText("\u672c\u5c40\u7ed3\u675f", 88, 102, g, Graphics.BASELINE | Graphics.HCENTER, 0, 16777215);
        }
        drawButtonBar(g, 0, 1);
    }

    /**
     * Puts the reveal back at its first frame and grid origin.
     */
    private void resetRevealAnim() {
        revealIndex = 0;
        revealX = 53;
        revealY = 51;
    }

    // reveals one more die per frame, with the names of the rows shown so far
    private void drawReveal(Graphics g) {
        // Rows are fontHeight + 15 px apart, with each name above its dice and dice 15 px apart.
        // row ends as the last row reached, so names appear only for rows with dice showing.
        revealIndex++;
        int row = 0;
        for (int index = 0; index < revealIndex && index < playerCount * 5; index++) {
            row = index / 5;
            int col = index % 5;
            drawDie(g, revealX + col * 15, revealY + row * (fontHeight + 10 + 5) + fontHeight, players[row].dice[col]);
        }
        for (int i = 0; i <= row; i++) drawOutlinedText(players[i].nickName, revealX, revealY + i * (fontHeight + 10 + 5), g, Graphics.TOP | Graphics.LEFT, 0, 16777215);
    }

    /**
     * Continue screen; the soft keys offer the menu and the next round.
     */
    private void paintContinue(Graphics g) {
        paintFrame(g);
        g.setColor(16777215);
        drawOutlinedText("\u662f\u5426\u7ee7\u7eed", 88, 102, g, Graphics.BASELINE | Graphics.HCENTER, 0, 16777215);
        drawButtonBar(g, 0, 4);
    }

    /**
     * The first call after startGame allocates the players array at count entries. Later calls
     * reuse that array and only reset count players.
     */
    private static void setPlayerCount(int count) {
        if (firstStart) {
            playerCount = count;
            players = new PlayerState[playerCount];
            int i;
            for (i = 0; i < playerCount; i++) players[i] = new PlayerState();
            for (i = 0; i < playerCount; i++) players[i].reset();
            firstStart = false;
        } else {
            playerCount = count;
            for (int i = 0; i < playerCount; i++) players[i].reset();
        }
    }

    /**
     * Assigns seats clockwise from the local player at the bottom. With 4 players and localPlayer
     * 2, player 3 is left, player 0 is opposite and player 1 is right.
     */
    private void assignSeats() {
        seatBottom = localPlayer;
        for (int i = localPlayer + 1; i < playerCount + localPlayer; i++) {
            int offset = i - localPlayer;
            if (playerCount == 2) {
                if (offset == 1) seatOpposite = i % playerCount;
            } else if (playerCount == 3) {
                if (offset == 1) seatLeft = i % playerCount;
                else if (offset == 2) seatRight = i % playerCount;
            } else if (playerCount == 4) {
                if (offset == 1) seatLeft = i % playerCount;
                else if (offset == 2) seatOpposite = i % playerCount;
                else if (offset == 3) seatRight = i % playerCount;
            }
        }
    }

    /**
     * Sorts ascending in place; the inner bound shrinks by one each pass.
     */
    private static void sortDice(byte[] arr) {
        int pass = 0;
        for (int i = 0; i < arr.length - 1; i++) {
            for (int j = 0; j < arr.length - 1 - pass; j++) if (arr[j] > arr[j + 1]) {
                byte tmp = arr[j];
                arr[j] = arr[j + 1];
                arr[j + 1] = tmp;
            }
            pass++;
        }
    }

    /**
     * Changes screen: stops the timer, releases the old screen's resources, loads the target's,
     * and then publishes the new screen number last.
     */
    private void switchScreen(byte target) {
        // Every switch stops the timer; the bid and decision screens start a new turn's timer.
        countdown = -1;
        releaseScreen(screen);
        // Clearing the key stops the press that caused the switch from also acting on the new
        // screen.
        keyCode = 1000;
        textScrollX = 40;
        switch (target) {
            case 0:
                diceImage = loadImage("gamecn/xdice");
                winRateImage = loadImage("gamecn/shenglv");
                rollPanel = new InputPanel(this);
                break;
            case 6:
                if (players != null)
                    for (int i = 0; i < playerCount; i++) players[i].reset();
                waitingPanel = new ChatPanel(this);
                diceImage = loadImage("gamecn/xdice");
                break;
            case 1:
                bidPanel = new BidPanel(this);
                diceImage = loadImage("gamecn/xdice");
                winRateImage = loadImage("gamecn/shenglv");
                loadImage("gamecn/shuzi");
                loadImage("gamecn/kuang");
                bullImage = loadImage("gamecn/niutou");
                resetCountdown();
                break;
            case 2:
                bidPanel = new BidPanel(this);
                decisionPanel = new DecisionPanel(this);
                diceImage = loadImage("gamecn/xdice");
                winRateImage = loadImage("gamecn/shenglv");
                bullImage = loadImage("gamecn/niutou");
                resetCountdown();
                break;
            case 3:
            case 4:
                diceImage = loadImage("gamecn/xdice");
                resultPanel = new ResultPanel(this);
                winRateImage = loadImage("gamecn/shenglv");
                resetRevealAnim();
                break;
            case 5:
                resultTimer = 0;
                diceImage = loadImage("gamecn/xdice");
                winRateImage = loadImage("gamecn/shenglv");
                resetRevealAnim();
                break;
            case 7:
                // Face 7 blanks the status bar dice until the next roll.
                for (int i = 0; i < 5; i++) barDice[i] = 7;
                rebuildDiceBar();
                diceImage = loadImage("gamecn/xdice");
                break;
        }
        screen = target;
    }

    /**
     * Drops the images and panels that switchScreen loaded for the screen being left, then
     * requests a garbage collection.
     */
    private void releaseScreen(byte idx) {
        switch (idx) {
            case 0:
                diceImage = null;
                winRateImage = null;
                rollPanel = null;
                break;
            case 1:
                bidPanel = null;
                diceImage = null;
                winRateImage = null;
                bullImage = null;
                break;
            case 2:
                bidPanel = null;
                decisionPanel = null;
                diceImage = null;
                winRateImage = null;
                bullImage = null;
                break;
            case 3:
            case 4:
                resultPanel = null;
                winRateImage = null;
                break;
            case 5:
                winRateImage = null;
                break;
            // Falls through: leaving screen 6 drops both waitingPanel and diceImage.
            case 6:
                waitingPanel = null;
            case 7:
                diceImage = null;
                break;
        }
        // Collection runs before switchScreen loads the next screen's images.
        System.gc();
    }

    /**
     * Static accessors used by the worker thread in runNetworkTask.
     */
    public static GameController getHost(BluffDiceCanvas canvas) {
        return canvas.host;
    }

    public static void setInputLocked(boolean locked) {
        inputLocked = locked;
    }

    public static StringBuffer getChatBuffer(BluffDiceCanvas canvas) {
        return canvas.chatBuffer;
    }
}
