/*
 * Runs a two-seat rock-paper-scissors match with bets and chat on a full-screen canvas, driven by
 * text records from a server. A loop thread started by the constructor calls tick, which handles
 * the one buffered key and then reads at most one record from pendingMessages; onServerData fills
 * that queue, and each record is parsed into '|'-separated fields. The byte field screen picks
 * both the key handler and the paint path, and several draw methods also advance animations,
 * countdowns and screen changes as they paint. Requests run on short-lived threads in doNetAction
 * and may end in goToLobby, which parks the loop on screen 0 until startGame resumes it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * run is the frame loop started by startLoop. The loop thread, the UI thread and the request
 * threads from doNetAction all share the fields below without locking.
 */
public final class RockPaperScissorsGame extends Canvas implements Runnable, GameEvents {
    /**
     * Read by run on every pass. startLoop sets it before starting the thread, and stopRunning
     * clears it, which ends run after the current pass.
     */
    public boolean running;
    /**
     * Minimum gap between frames in milliseconds, shared by all instances. The static initializer
     * and goToLobby set 1000, and startGame sets 125.
     */
    private static long frameDelay;
    /**
     * Frames counted by run while timerActive is set. Reaching 720 stops the timer and calls
     * goToLobby(1).
     */
    public int idleTicks;
    /**
     * startTimer sets it at the start of each request thread and stopTimer clears it at the end.
     * It is a single flag, so overlapping requests share one watchdog.
     */
    public boolean timerActive;
    private static boolean debugEnabled;
    /**
     * While true, processMessages returns without reading, so server records wait in
     * pendingMessages. openPopupMenu sets it. Closing the menu with the right soft key, leaving
     * help, sound or profile, startGame and resetSession clear it.
     */
    private static boolean inputLocked;
    /**
     * Last mapped key code, or 100 for none. keyPressed overwrites it, so a second press before
     * the next tick replaces the first. handleInput resets it to 100 after each dispatch.
     */
    public int lastKey;
    public boolean keyHeld;
    public static Font font;
    public static int fontHeight;
    /**
     * Width of one CJK character in the game font, used to size the message ticker. messageWidth =
     * 176 - (20 + 4 * cjkCharWidth), so a 12 px glyph leaves a 108 px strip.
     */
    public static int cjkCharWidth;
    /**
     * Guards the quit request (doNetAction case 2). It is set when that thread starts and cleared
     * only by startGame, so one quit request at most is sent per game.
     */
    private boolean sending;
    /**
     * Current screen: 0 lobby (the loop neither ticks nor repaints), 1 choosing a hand, 2
     * revealing hands, 3 win, 4 loss, 5 draw, 6 continue prompt, 7 waiting for the match to begin,
     * 8 help, 9 betting, 10 the end dialog reached when the score is not positive, 11 opponent
     * profile, 12 sound setting.
     */
    private byte screen;
    /**
     * Screen to go back to from help, profile and sound. The chat toggles also store the screen
     * here, and drawChatPanel closes the panel once screen differs from it.
     */
    private byte prevScreen;
    private boolean singlePlayer;
    private PlayerState[] players;
    private Vector pendingMessages;
    /**
     * Shine frame 0..2, advanced by drawShine on each paint of screen 1.
     */
    private byte animFrame;
    /**
     * Countdown in paint frames. armCountdown sets 420, and drawCountdown decrements it, shows
     * countdown / 7 as seconds (420 / 7 = 60) and calls onCountdownEnd at 0. It moves only on
     * screens 1, 2 and 9, the ones that draw it.
     */
    private short countdown;
    private boolean countdownActive;
    /**
     * Permutation of hand ids 0..2 across the left, centre and right slots. Slot 1 is the hand
     * taken when the player confirms. resetTurn restores 0, 1, 2, and drawHandsPhase rotates it.
     */
    private byte[] handOrder;
    /**
     * Paints since a swipe began. drawHandsPhase moves handsPhase 0 to 1 to 2 to 3 at subFrame 1,
     * 2 and 3, and rotates the hands on the fourth paint.
     */
    private byte subFrame;
    private byte shakeFrame;
    private boolean handsVisible;
    private boolean swipeLeft;
    private boolean swipeRight;
    /**
     * 0 at rest, 1 and 2 for the two in-between swipe layouts, 3 for the rotation. handlePlayKey
     * sets -1 once a hand is chosen, and no case of drawHandsPhase draws that value.
     */
    private byte handsPhase;
    /**
     * Paints of the opponent wait animation: a pseudo-random 10..26 in single-player mode and 480
     * in a match.
     */
    private short revealTimer;
    private boolean opponentPending;
    /**
     * Slide of this client's own hand: -2 idle, 10 down to 1 sliding, 0 switches to screen 2, and
     * -1 finished, with the hand kept at its end position.
     */
    private byte playerRevealDelay;
    /**
     * Same states as playerRevealDelay, for the opponent's hand. Reaching 0 decides the round in
     * drawRevealOpponent.
     */
    private byte opponentRevealDelay;
    /**
     * Frame counter for the result screens. Each result animation resets it after 13 paints.
     */
    private byte animCounter;
    private boolean menuVisible;
    private byte menuSelection;
    /**
     * Item ids shown by the popup menu, with index 0 at the bottom. Each id also selects a 12 px
     * label row in fontImage.
     */
    private byte[] menuItems;
    private byte menuCount;
    /**
     * Set by the first complete begin record of a session. myIndex is chosen only while it is
     * false, and until then menu item 1 sends a stand request instead of quitting.
     */
    private boolean beginReceived;
    /**
     * Set after a CQ-HIM record. It lets a countdown that expires on screen 2 reveal the
     * opponent's hand instead of quitting. resetTurn clears it.
     */
    private boolean roundPending;
    public Vector helpLines;
    private int helpScroll;
    private byte helpVisibleLines;
    private int helpWidth;
    /**
     * Holds the bet typed in subState 0, or the amount read from a CQ-YOUBET field. It is copied
     * into this client's PlayerState on CQ-BETDONE.
     */
    private int bet;
    private int roundNumber;
    /**
     * Bet dialog state on screen 9: 0 typing a bet, 1 waiting for the other side's bet, 2
     * answering an offered bet, 3 waiting for the answer to this client's bet.
     */
    private int subState;
    /**
     * Seat of this client in players. The opponent's seat is 1 - myIndex.
     */
    private byte myIndex;
    private boolean soundOn;
    /**
     * True while messageQueue has a message scrolling in the ticker. pollMessages fetches a new
     * chat message only while it is false.
     */
    private boolean messageShowing;
    /**
     * messageWidth is the ticker width and messageX the text offset inside it, which
     * drawMessageScroll moves left 5 px per paint. messageRepeats counts finished passes of the
     * head message, and two passes remove it.
     */
    private int messageWidth;
    private int messageX;
    private int messageRepeats;
    private Vector messageQueue;
    /**
     * -1 no popup, 0 a plain wait notice during a request, 1 a confirm dialog shown after a failed
     * stand request. In that dialog the left soft key quits and the right one closes it.
     */
    private byte popupState;
    /**
     * Border art for the chat panel: a title piece and an edge sheet, each with a mirrored copy
     * made in the constructor.
     */
    private Image panelTopMirror;
    private Image panelTopPlain;
    private Image panelSideMirror;
    private Image panelSidePlain;
    /**
     * Border tile counts along the top and the sides, derived from the panel size in setupPanel.
     */
    private int panelColumns;
    private int panelRows;
    /**
     * panelY is the panel's bottom edge, so the panel spans panelY - panelHeight to panelY. The
     * bet screen sets it to 204, and the other screens set 184, just above the soft key bar.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * The five newest chat lines, joined and rewrapped into wrappedChat for the panel.
     */
    private Vector chatLines;
    private boolean chatOpen;
    private int chatScroll;
    /**
     * Chat input screen while it is the current Displayable. returnToGame drops it.
     */
    private MenuScreen menuScreen;
    private static GameController controller;
    private static Display display;
    /**
     * When false, the loop skips tick and repaint but keeps its timing. pause and resume toggle it
     * for the whole class.
     */
    private static boolean updatesEnabled;
    private Vector wrappedChat;
    /**
     * Chat text waiting to be sent. appendChat writes it on the caller's thread, and the request
     * thread of doNetAction case 5 drains it.
     */
    private StringBuffer chatBuffer;
    private String lastMessage;
    /**
     * -1 no error, 0 this client's score is too low for the bet, 1 the opponent's score is too
     * low. It picks the message in drawBetScreen and what the soft keys do in subState 2.
     */
    private byte betError;
    /**
     * Set when a bet of 0 is confirmed. It is cleared once a digit makes the bet positive.
     */
    private boolean needScore;
    /**
     * Set when the stand item is chosen in a match, so a successful stand reply leads to
     * goToLobby(2) rather than goToLobby(0).
     */
    private boolean standPending;
    /**
     * MIDI player made once in the constructor.
     */
    private Player soundPlayer;
    public Image headsImage;
    public Image shine0Image;
    public Image shine1Image;
    public Image shine2Image;
    public Image handImage;
    public Image pointImage;
    public Image handGlyphImage;
    public Image handBackImage;
    public Image winImage;
    public Image loseImage;
    public Image softKeysImage;
    public Image fontImage;
    public Image popMenuImage;
    public Image backgroundImage;
    public Image pingImage;
    public Image pingMirrorImage;

    /**
     * The field defaults come first because helpVisibleLines and messageWidth read the font
     * metrics set up by the static initializer, and the loop thread starts last, after every field
     * it reads. screen is 0, so the thread only sleeps until startGame sets screen 7. With a 16 px
     * font, helpVisibleLines is 144 / 16 = 9 and the chat panel is 16 * 6 + 14 = 110 px tall.
     */
    public RockPaperScissorsGame(GameController controller, Display display) {
        running = false;
        idleTicks = 0;
        lastKey = 100;
        keyHeld = false;
        screen = 0;
        prevScreen = -1;
        players = new PlayerState[2];
        pendingMessages = new Vector();
        menuItems = new byte[1];
        menuCount = 1;
        helpVisibleLines = (byte) (144 / fontHeight);
        helpWidth = 146;
        roundNumber = 0;
        soundOn = false;
        messageShowing = false;
        messageWidth = 176 - (20 + 4 * cjkCharWidth);
        messageX = messageWidth;
        messageRepeats = 0;
        popupState = -1;
        wrappedChat = new Vector();
        chatBuffer = new StringBuffer();
        lastMessage = null;
        betError = -1;
        needScore = false;
        standPending = false;
        // The drawing code below clips and lays out for a 176 x 204 area throughout.
        super.setFullScreenMode(true);
        createSoundPlayer();
        // players must already be allocated. Each PlayerState reads the current settings for its
        // starting avatar and id.
        initPlayers();
        RockPaperScissorsGame.controller = controller;
        RockPaperScissorsGame.display = display;
        panelTopPlain = loadImage("top");
        // Each edge sheet also has a left-right mirrored copy.
        panelTopMirror = Image.createImage(panelTopPlain, 0, 0, 33, 19, Sprite.TRANS_MIRROR);
        panelSidePlain = loadImage("bian");
        panelSideMirror = Image.createImage(panelSidePlain, 0, 0, 21, 7, Sprite.TRANS_MIRROR);
        resetSession();
        sending = false;
        screen = 0;
        // The chat panel is six text lines plus 14 px of border, with its bottom at y 184.
        setupPanel(176, fontHeight * 6 + 14, 0, 184);
        startLoop();
    }

    /**
     * Tile counts round up so the 7 px border tiles cover each whole edge. A 176 px wide panel
     * gives ceil(162 / 7) = 24 top tiles, and a 110 px tall one gives ceil(103 / 7) = 15 side
     * tiles. It also starts a fresh chatLines list, so calling it again drops any history.
     */
    private void setupPanel(final int panelWidth, final int panelHeight, final int panelX, final int panelY) {
        this.panelWidth = panelWidth;
        this.panelHeight = panelHeight;
        panelColumns = (this.panelWidth - 14) / 7 + (((this.panelWidth - 14) % 7 == 0) ? 0 : 1);
        panelRows = (this.panelHeight - 7) / 7 + (((this.panelHeight - 7) % 7 == 0) ? 0 : 1);
        this.panelX = panelX;
        this.panelY = panelY;
        chatLines = new Vector();
    }

    /**
     * Keeps the five newest lines and joins them with '~', which wrapText treats as a forced
     * break. The whole history is rewrapped to the panel width minus 20 px, so wrappedChat is
     * rebuilt for every new message.
     */
    private void addChatLine(final String s) {
        if (chatLines.size() >= 5) {
            chatLines.removeElementAt(0);
        }
        chatLines.addElement(s);
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < chatLines.size() - 1; ++i) {
            sb.append(new StringBuffer().append(chatLines.elementAt(i)).append("~").toString());
        }
        sb.append(chatLines.elementAt(chatLines.size() - 1));
        wrappedChat = wrapText(sb.toString(), panelWidth - 20);
    }

    /**
     * Draws the panel over the current screen: background, a 7 px tile border cut from the edge
     * sheets by clipping, the title piece split around the centre, and up to six wrapped lines
     * starting at chatScroll. Clipping returns to the full 176 x 204 area before any text is
     * drawn.
     */
    private void drawChatPanel(final Graphics graphics) {
        graphics.setColor(8356934);
        graphics.fillRect(panelX, panelY - panelHeight, panelWidth, panelHeight);
        graphics.setColor(7256);
        graphics.drawLine(panelX, panelY, panelX + panelWidth, panelY);
        final int panelX = this.panelX;
        final int bottomTileY = panelY - 7;
        for (int i = 0; i < panelRows; ++i) {
            // Left edge tiles are stacked upward from the bottom, each behind its own 7 x 7 clip,
            // so only the first cell of the mirrored sheet shows.
            graphics.setClip(panelX, bottomTileY - i * 7, 7, 7);
            graphics.drawImage(panelSideMirror, panelX, bottomTileY - i * 7, Graphics.TOP | Graphics.LEFT);
        }
        final int rightX = panelX + panelWidth - 7;
        for (int j = 0; j < panelRows; ++j) {
            graphics.setClip(rightX, bottomTileY - j * 7, 7, 7);
            // On the right the sheet is shifted 14 px left, so a different 7 px cell of the same
            // sheet shows through the clip.
            graphics.drawImage(panelSidePlain, rightX - 14, bottomTileY - j * 7, Graphics.TOP | Graphics.LEFT);
        }
        final int topY = panelY - panelHeight;
        graphics.setClip(panelX, topY, 7, 7);
        // The corners use the cell 7 px into the sheet, which differs from the edge cell.
        graphics.drawImage(panelSideMirror, panelX - 7, topY, Graphics.TOP | Graphics.LEFT);
        final int topTileX = panelX + 7;
        for (int k = 0; k < panelColumns; ++k) {
            graphics.setClip(topTileX + k * 7, topY, 7, 7);
            graphics.drawImage(panelSidePlain, topTileX + k * 7, topY, Graphics.TOP | Graphics.LEFT);
        }
        final int cornerX = panelX + panelWidth - 7;
        graphics.setClip(cornerX, topY, 7, 7);
        graphics.drawImage(panelSidePlain, cornerX - 7, topY, Graphics.TOP | Graphics.LEFT);
        final int centerX = panelX + (panelWidth >> 1);
        final int titleY = topY + 6;
        // The mirrored title piece ends at the centre and the plain one starts there, giving a
        // symmetric title 66 px wide.
        graphics.setClip(centerX - 33, titleY - 19, 33, 19);
        graphics.drawImage(panelTopMirror, centerX, titleY, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.setClip(centerX, titleY - 19, 33, 19);
        graphics.drawImage(panelTopPlain, centerX, titleY, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 204);
        drawOutlinedText("\u804a\u5929\u8bb0\u5f55", centerX, titleY - 18, graphics, Graphics.TOP | Graphics.HCENTER, 5908232, 16777215);
        for (int l = 0; l < 6; ++l) {
            if (chatScroll + l < wrappedChat.size()) {
                graphics.drawString((String) wrappedChat.elementAt(l + chatScroll), panelX + 10, titleY + 6 + RockPaperScissorsGame.fontHeight * l, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The panel closes once the screen has changed from the one it was opened on. It is still
        // drawn for that one frame.
        if (prevScreen != screen) {
            chatOpen = false;
        }
    }

    /**
     * Queues the text and starts a send thread at once. Text added while a send is in progress is
     * left in the buffer for a later send.
     */
    public final void appendChat(final String s) {
        chatBuffer.append(s);
        doNetAction(5);
    }

    /**
     * Makes this canvas current again and drops the chat input screen.
     */
    public final void returnToGame() {
        RockPaperScissorsGame.display.setCurrent(this);
        menuScreen = null;
    }

    private void openChatInput() {
        menuScreen = new MenuScreen(this);
        RockPaperScissorsGame.display.setCurrent(menuScreen);
    }

    /**
     * Draws the text in the outline colour at the eight one-pixel offsets around the position,
     * then in the fill colour on top, giving a 1 px outline.
     */
    private static void drawOutlinedText(final String s, final int x, final int y, final Graphics graphics, final int anchor, final int outlineColor, final int fillColor) {
        graphics.setColor(outlineColor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.drawString(s, x - 1, y - 1, anchor);
        graphics.drawString(s, x - 1, y + 1, anchor);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x + 1, y - 1, anchor);
        graphics.drawString(s, x + 1, y + 1, anchor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.setColor(fillColor);
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * Every request thread calls this first. Resetting idleTicks makes the 720-frame limit count
     * from the latest request.
     */
    public final void startTimer() {
        timerActive = true;
        idleTicks = 0;
    }

    public final void stopTimer() {
        timerActive = false;
    }

    /**
     * The field is static, so this lets every instance tick and repaint again.
     */
    public final void resume() {
        updatesEnabled = true;
    }

    public final void pause() {
        RockPaperScissorsGame.updatesEnabled = false;
    }

    /**
     * Sends one request on a new thread so the frame loop never waits on the network: 0 the chosen
     * gesture, 1 continue, 2 quit, 3 the bet, 4 stand, 5 queued chat text. Each thread wraps
     * controller.sendRequest in startTimer and stopTimer and splits the reply on '|'. The catch
     * covers only creating and starting the thread. An exception inside a thread ends it with
     * timerActive still set, so the watchdog in run later calls goToLobby(1).
     */
    private void doNetAction(final int n) {
        try {
            switch (n) {
                case 0: {
                    new Thread() {
                        public final RockPaperScissorsGame game;

                        {
                            game = RockPaperScissorsGame.this;
                        }

                        public final void run() {
                            game.startTimer();
                            final String[] splitString;
                            // CQ-OK and CQ-ERR are only logged. Any other first field returns to
                            // the lobby with code 1.
                            if ((splitString = splitString(getController().sendRequest(new StringBuffer("c=CQ-OUT+").append(getPlayers(game)[getMyIndex(game)].gesture).toString()), '|'))[0].equals("CQ-OK")) {
                                debugLog("CQ_OUT CQ_OK.");
                            }
                            else if (splitString[0].equals("CQ-ERR")) {
                                debugLog("CQ_OUT CQ_ERR.");
                            }
                            else {
                                game.goToLobby((byte) 1);
                            }
                            game.stopTimer();
                        }
                    }.start();
                    break;
                }
                case 1: {
                    new Thread() {
                        public final RockPaperScissorsGame game;

                        {
                            game = RockPaperScissorsGame.this;
                        }

                        public final void run() {
                            game.startTimer();
                            final String[] splitString;
                            // Same reply handling as the gesture request.
                            if ((splitString = splitString(getController().sendRequest("c=CQ-CONT"), '|'))[0].equals("CQ-OK")) {
                                debugLog("CQ_CONT CQ_OK.");
                            }
                            else if (splitString[0].equals("CQ-ERR")) {
                                debugLog("CQ_CONT CQ_ERR.");
                            }
                            else {
                                game.goToLobby((byte) 1);
                            }
                            game.stopTimer();
                        }
                    }.start();
                    break;
                }
                case 2: {
                    // Once sending is set, later calls skip to the break until startGame clears
                    // it.
                    if (!sending) {
                        sending = true;
                        new Thread() {
                            public final RockPaperScissorsGame game;

                            {
                                game = RockPaperScissorsGame.this;
                            }

                            public final void run() {
                                game.startTimer();
                                // The wait notice stays up during the request and is cleared after
                                // goToLobby has run.
                                setPopupState(game, (byte) 0);
                                final String[] splitString;
                                // Only CQ-OK leaves with code 0. Any other reply still leaves for
                                // the lobby, with code 1.
                                if ((splitString = splitString(getController().sendRequest("c=CQ-QUIT"), '|'))[0].equals("CQ-OK")) {
                                    debugLog("CQ_QUIT CQ_OK.");
                                    game.goToLobby((byte) 0);
                                }
                                else {
                                    debugLog("CQ_QUIT CQ_ERR.");
                                    game.goToLobby((byte) 1);
                                }
                                setPopupState(game, (byte) (-1));
                                game.stopTimer();
                            }
                        }.start();
                        break;
                    }
                    break;
                }
                case 3: {
                    new Thread() {
                        public final RockPaperScissorsGame game;

                        {
                            game = RockPaperScissorsGame.this;
                        }

                        public final void run() {
                            game.startTimer();
                            final String[] splitString;
                            // The bet is read through getBet when the thread runs, not when the
                            // request was asked for.
                            if ((splitString = splitString(getController().sendRequest(new StringBuffer("c=CQ-BET+").append(getBet(game)).toString()), '|'))[0].equals("CQ-OK")) {
                                debugLog("CQ_BET CQ_OK.");
                            }
                            else if (splitString[0].equals("CQ-NOT")) {
                                // CQ-NOT puts the dialog in subState 2 with betError 0, so the
                                // next left soft key returns to typing a bet.
                                setSubState(game, 2);
                                setBetError(game, (byte) 0);
                                debugLog("CQ_BET CQ_NOT.");
                            }
                            else if (splitString[0].equals("CQ-ERR")) {
                                debugLog("CQ_BET CQ_ERR.");
                            }
                            else {
                                game.goToLobby((byte) 1);
                            }
                            game.stopTimer();
                        }
                    }.start();
                    break;
                }
                case 4: {
                    new Thread() {
                        public final RockPaperScissorsGame game;

                        {
                            game = RockPaperScissorsGame.this;
                        }

                        public final void run() {
                            game.startTimer();
                            final String[] splitString;
                            // Only OK counts as success. A stand chosen from the menu then leaves
                            // with code 2, a match otherwise leaves with code 0, and single-player
                            // mode stays where it is.
                            if ((splitString = splitString(getController().sendRequest("c=STAND"), '|'))[0].equals("OK")) {
                                debugLog("STAND OK.");
                                if (isStandPending(game)) {
                                    setStandPending(game, false);
                                    if (getController() != null) {
                                        game.goToLobby((byte) 2);
                                    }
                                }
                                else if (!isSinglePlayer(game)) {
                                    game.goToLobby((byte) 0);
                                }
                                setPopupState(game, (byte) (-1));
                            }
                            else {
                                // On failure, confirm popup state 1 lets the player quit anyway or
                                // close it and stay.
                                debugLog(new StringBuffer("STAND ").append(splitString[0]).append(".").toString());
                                setPopupState(game, (byte) 1);
                            }
                            game.stopTimer();
                        }
                    }.start();
                    break;
                }
                case 5: {
                    new Thread() {
                        public final RockPaperScissorsGame game;

                        {
                            game = RockPaperScissorsGame.this;
                        }

                        public final void run() {
                            game.startTimer();
                            // The text sent is taken out of the buffer before the request, whatever
                            // the reply; text added meanwhile stays for the next request.
                            final String text = getChatBuffer(game).toString();
                            getChatBuffer(game).delete(0, text.length());
                            final String reply = getController().sendRequest(new StringBuffer("c=TALKTABLE+").append(TextCodec.encode(text)).toString());
                            // The reply is compared but not acted on
                            reply.equals("OK|");
                            game.stopTimer();
                        }
                    }.start();
                    break;
                }
            }
        }
        catch (Exception ex) {}
        // Runs right after the thread starts, not after the request finishes.
        System.gc();
    }

    /**
     * Runs on the UI thread. The mapped key waits for the loop thread's next tick.
     */
    public final void keyPressed(final int n) {
        lastKey = mapKey(n);
        keyHeld = true;
    }

    public final void keyReleased(final int n) {
        keyHeld = false;
    }

    public final void paint(final Graphics graphics) {
        paintScreen(graphics);
    }

    /**
     * Each pass yields, then waits until frameDelay has passed since n. A due frame ticks and
     * repaints only when updates are enabled and screen is not 0, and then sleeps the rest of the
     * frame minus 10 ms. n is taken after that sleep, so the next frame waits a further
     * frameDelay. With 125 ms and 30 ms of work, 85 ms of sleep plus about 126 ms of yielding puts
     * frames about 241 ms apart. An exception from tick is printed and the loop goes on; any other
     * exception ends it.
     */
    public final void run() {
        try {
            long n = 0L;
            while (running) {
                Thread.yield();
                final long currentTimeMillis;
                if ((currentTimeMillis = System.currentTimeMillis()) - n <= frameDelay) {
                    continue;
                }
                if (updatesEnabled && screen != 0) {
                    // A failing tick is reported, and the next frame runs as usual.
                    try {
                        tick();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    repaintFrame();
                    if (timerActive) {
                        ++idleTicks;
                        // 720 frames without a stopTimer means a request has not finished, so the
                        // game returns to the lobby with code 1.
                        if (idleTicks >= 720) {
                            stopTimer();
                            goToLobby((byte) 1);
                        }
                    }
                }
                sleepMillis(frameDelay - (System.currentTimeMillis() - currentTimeMillis) - 10L);
                n = System.currentTimeMillis();
            }
        }
        catch (Exception obj) {
            obj.printStackTrace();
        }
    }

    private void startLoop() {
        running = true;
        new Thread( this).start();
    }

    public final void stopRunning() {
        running = false;
    }

    /**
     * serviceRepaints blocks until the paint has run, so each loop frame finishes painting before
     * the loop measures its work time.
     */
    private void repaintFrame() {
        repaint();
        serviceRepaints();
    }

    /**
     * Nothing happens for zero or negative times, which come up when a frame's work takes longer
     * than its budget.
     */
    private static void sleepMillis(final long millis) {
        if (millis > 0L) {
            try {
                Thread.sleep(millis);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Enters a match. It discards queued records or fields before the first begin field, loads the
     * artwork that goToLobby frees again, resets turn state and shows this canvas on wait screen 7
     * at 125 ms frames.
     */
    public final void startGame() {
        int i = 0;
        while (i < pendingMessages.size()) {
            debugLog(new StringBuffer("show").append(i).append("=").append(pendingMessages.elementAt(i)).toString());
            ++i;
        }
        while (pendingMessages.size() > 0) {
            final String[] splitString;
            debugLog(new StringBuffer().append(pendingMessages.elementAt(0)).append("delete =").append((splitString = splitString((String) pendingMessages.elementAt(0), '|')).length).toString());
            int n;
            // Finds the first field containing CQ-BEGIN, not counting the text after the last '|'.
            // With 'X|CQ-BEGIN a|...', n is 1 and requeueMessages drops 'X'. With no begin field,
            // n reaches length - 1 and the whole head record is dropped. If the head already
            // starts with the begin field, or has no '|', n stays 0 and the loop ends.
            for (n = 0; n < splitString.length - 1 && splitString[n].indexOf("CQ-BEGIN") == -1; ++n) {}
            if (n == 0) {
                break;
            }
            this.requeueMessages(splitString, n);
        }
        // Cleared so that a quit request can be sent again in this game.
        sending = false;
        screen = 7;
        frameDelay = 125L;
        inputLocked = false;
        running = true;
        chatOpen = false;
        lastKey = 100;
        this.loadImages();
        resetTurn();
        debugLog("游戏开始.");
        display.setCurrent(this);
    }

    /**
     * Number keys, '*', '#' and the codes -21 and -22, which the handlers use as the left and
     * right soft keys, pass through unchanged. Other keys become game actions such as UP or FIRE,
     * so the handlers list arrow actions and number keys as separate cases.
     */
    private int mapKey(final int n) {
        switch (n) {
            case KEY_POUND:
            case KEY_STAR:
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
            case -22:
            case -21: {
                return n;
            }
            default: {
                return getGameAction(n);
            }
        }
    }

    public static void debugLog(final String s) {
        if (debugEnabled) {
            System.out.println(s);
        }
    }

    /**
     * Restores per-session defaults. The constructor and goToLobby call it. It allocates a new
     * handOrder, which resetTurn later fills with 0, 1, 2.
     */
    private void resetSession() {
        this.handOrder = new byte[3];
        this.roundNumber = 0;
        this.animFrame = 0;
        this.subFrame = 0;
        this.shakeFrame = 0;
        this.revealTimer = 0;
        this.animCounter = 0;
        this.menuSelection = 0;
        this.myIndex = 0;
        this.handsPhase = 0;
        this.messageRepeats = 0;
        this.messageX = this.messageWidth;
        this.messageShowing = false;
        this.handsVisible = false;
        this.swipeLeft = false;
        this.swipeRight = false;
        this.opponentPending = false;
        this.countdownActive = false;
        this.menuVisible = false;
        this.beginReceived = false;
        this.singlePlayer =false;
        this.soundOn =false;
        inputLocked = false;
        this.chatOpen = false;
        popupState = -1;
    }

    /**
     * Loads the match artwork from resources; a missing file gives a 1 x 1 image through
     * loadImage. The 176 px background is built from the bg sheet at x 0 and its mirror placed
     * right after it, at the sheet's own width.
     */
    private void loadImages() {
        this.headsImage = this.loadImage("heads");
        this.shine0Image = this.loadImage("gamecq/shine0");
        this.shine1Image = this.loadImage("gamecq/shine1");
        this.shine2Image = this.loadImage("gamecq/shine2");
        this.handImage = this.loadImage("gamecq/hand");
        this.pointImage = this.loadImage("gamecq/point");
        this.handGlyphImage = this.loadImage("gamecq/round0");
        this.handBackImage = this.loadImage("gamecq/round1");
        this.winImage = this.loadImage("gamecq/win");
        this.loseImage = this.loadImage("gamecq/lose");
        this.loadImage("hands");
        this.fontImage = this.loadImage("gamecq/font");
        this.softKeysImage = this.loadImage("softkeymenus");
        this.popMenuImage = this.loadImage("popmenusbar");
        this.pingImage = this.loadImage("gamecq/ping");
        // Mirrored copy of the draw badge, drawn so it ends at the centre while the plain one
        // starts there.
        this.pingMirrorImage = Image.createImage(this.pingImage, 0, 0, this.pingImage.getWidth(), this.pingImage.getHeight(), Sprite.TRANS_MIRROR);
        final Image loadImage = this.loadImage("gamecq/bg");
        this.backgroundImage = Image.createImage(176, loadImage.getHeight());
        final Graphics graphics;
        (graphics = this.backgroundImage.getGraphics()).drawImage(loadImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(Image.createImage(loadImage, 0, 0, loadImage.getWidth(), loadImage.getHeight(), Sprite.TRANS_MIRROR), loadImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        System.gc();
    }

    /**
     * Replaces each image field with a 1 x 1 image, so the large bitmaps can be collected while a
     * late paint still finds something to draw. Errors are ignored.
     */
    private void clearImages() {
        try {
            this.pingImage = Image.createImage(1, 1);
            this.pingMirrorImage = Image.createImage(1, 1);
            this.headsImage = Image.createImage(1, 1);
            this.shine0Image = Image.createImage(1, 1);
            this.shine1Image = Image.createImage(1, 1);
            this.shine2Image = Image.createImage(1, 1);
            this.handImage = Image.createImage(1, 1);
            this.pointImage = Image.createImage(1, 1);
            this.handGlyphImage = Image.createImage(1, 1);
            this.handBackImage = Image.createImage(1, 1);
            this.winImage = Image.createImage(1, 1);
            this.loseImage = Image.createImage(1, 1);
            Image.createImage(1, 1);
            this.fontImage = Image.createImage(1, 1);
            this.popMenuImage = Image.createImage(1, 1);
            this.backgroundImage = Image.createImage(1, 1);
        }
        catch (Exception ex) {}
        System.gc();
    }

    public static GameSettings getSettings() {
        return PlayerRegistry.current();
    }

    /**
     * Leaves the match. screen 0 stops ticking and repainting, chat history and images are dropped
     * and frames slow to 1000 ms. Session state is reset and the controller notified only when a
     * controller exists. The codes passed in this class are 0 for a normal leave, 1 after a
     * failed, unexpected or timed-out request, and 2 after a stand chosen from the menu. It may
     * run on a request thread while the loop thread is mid-frame.
     */
    public final void goToLobby(final byte b) {
        this.screen = 0;
        if (this.chatLines != null) {
            this.chatLines.removeAllElements();
        }
        if (this.wrappedChat != null) {
            this.wrappedChat.removeAllElements();
        }
        frameDelay = 1000L;
        this.clearImages();
        this.beginReceived = false;
        if (RockPaperScissorsGame.controller != null) {
            this.resetSession();
            RockPaperScissorsGame.controller.onConnectionEvent(b);
        }
    }

    private void initPlayers() {
        for (int i = 0; i < 2; ++i) {
            this.players[i] = new PlayerState();
        }
    }

    /**
     * Prepares the next hand. Both reveal slides go idle (-2), the hands are visible at rest in
     * order 0, 1, 2, the bet and bet dialog are cleared and the sound setting is read again. In a
     * match it returns to wait screen 7 until the next begin record; in single-player mode the
     * screen is left as it is.
     */
    private void resetTurn() {
        this.timerActive = false;
        this.soundOn = getSettings().soundOn;
        this.roundPending = false;
        this.playerRevealDelay = -2;
        this.opponentRevealDelay = -2;
        this.countdownActive = false;
        this.handsVisible = true;
        this.handsPhase = 0;
        this.bet = 0;
        this.subState = 0;
        if (!this.singlePlayer) {
            this.screen = 7;
        }
        for (int i = 0; i < 3; ++i) {
            this.handOrder[i] = (byte)i;
        }
    }

    /**
     * Acts on an expired countdown by screen. On choosing screen 1 and bet screen 9 it quits the
     * match. On reveal screen 2 it reveals the opponent's hand if its record has arrived, and
     * quits otherwise.
     */
    private void onCountdownEnd() {
        switch (this.screen) {
            case 1: {
                this.doNetAction(2);
                break;
            }
            case 2: {
                if (this.roundPending) {
                    this.opponentPending = false;
                    this.opponentRevealDelay = 10;
                    break;
                }
                this.doNetAction(2);
                break;
            }
            case 9: {
                this.doNetAction(2);
                break;
            }
        }
    }

    /**
     * Reads at most one record per tick. If no message is scrolling, it then starts the next chat
     * message in the ticker and also adds it to the chat history.
     */
    private void pollMessages() {
        try {
            this.processMessages();
        }
        catch (RuntimeException ex) {
            // A record that cannot be read is dropped, so the records after it are still read.
            ex.printStackTrace();
            pendingMessages.removeElementAt(0);
        }
        if (!this.messageShowing) {
            this.lastMessage = MessageSource.getInstance().pollChatMessage();
            if (this.lastMessage != null) {
                if (this.messageQueue == null) {
                    this.messageQueue = new Vector();
                }
                this.messageQueue.addElement(this.lastMessage);
                this.addChatLine(this.lastMessage);
                this.messageShowing = true;
            }
        }
    }

    /**
     * 420 frames, shown as 60 seconds by drawCountdown.
     */
    private void armCountdown() {
        this.countdown = 420;
        this.countdownActive = true;
    }

    private void clearCountdown() {
        this.countdown = -1;
        this.countdownActive = false;
    }

    /**
     * Shows the menu for the given screen and stops server records from being read until the lock
     * is released.
     */
    private void openPopupMenu(final byte fromScreen) {
        this.menuVisible = true;
        inputLocked = true;
        this.setMenuItems(fromScreen);
    }

    /**
     * Hides the menu but leaves inputLocked unchanged. The right soft key path and the screens
     * opened from the menu release it.
     */
    private void closePopupMenu() {
        this.menuVisible = false;
    }

    /**
     * fromScreen must be 1, 2, 3 or 7, because any other value leaves menuItems null. Items are 0
     * help, 1 and 2 leave, 3 opponent profile, 4 sound and 5 stand. Playing screens get {0, 3, 2,
     * 4} and the wait screen gets {0, 1, 4, 5}.
     */
    private void setMenuItems(final byte fromScreen) {
        this.menuItems = null;
        switch (fromScreen) {
            case 1:
            case 2:
            case 3: {
                final byte[] items = {0, 3, 2, 4};
                this.menuItems = new byte[items.length];
                System.arraycopy(items, 0, this.menuItems, 0, items.length);
                break;
            }
            case 7: {
                final byte[] items = {0, 1, 4, 5};
                this.menuItems = new byte[items.length];
                System.arraycopy(items, 0, this.menuItems, 0, items.length);
                break;
            }
        }
        this.menuCount = (byte)this.menuItems.length;
        System.gc();
    }

    /**
     * Splits text into lines no wider than n pixels, breaking at '~' or where the next character
     * would overflow, and drops the '~' itself. For 'ab~cd' with a wide n it gives 'ab' and 'cd'.
     * A trailing '~' adds no empty line.
     */
    private static Vector wrapText(final String s, final int n) {
        final Vector<String> vector = new Vector<String>();
        final int length = s.length();
        int i = 0;
        while (i < length) {
            int j;
            for (j = i; j < length && s.charAt(j) != '~'; ++j) {
                if (RockPaperScissorsGame.font.stringWidth(s.substring(i, j)) > n) {
                    // substring(i, j) excludes character j, so stepping back one leaves the
                    // longest prefix that fit on the previous check.
                    --j;
                    break;
                }
            }
            vector.addElement(s.substring(i, j));
            i = j;
            if (j < length) {
                i = j;
                if (s.charAt(j) == '~') {
                    i = j + 1;
                }
            }
        }
        return vector;
    }

    /**
     * Input comes first, so a key acts on the current screen before a new record can change it.
     */
    private void tick() {
        this.handleInput();
        this.pollMessages();
    }

    /**
     * Draws the layers for the current screen, then the menu tabs, the popup and the chat panel on
     * every screen, so these sit on top. Screens 8, 11 and 12 cover the area with their own panel
     * instead of the background. Several calls here also move state forward, so each paint is one
     * animation step.
     */
    private void paintScreen(final Graphics graphics) {
        graphics.setFont(RockPaperScissorsGame.font);
        switch (this.screen) {
            case 1: {
                this.drawBackground(graphics);
                this.drawShine(graphics);
                this.drawGameScreen(graphics);
                this.drawHandsPhase(graphics);
                this.drawRevealPlayer(graphics);
                this.drawSoftKeys(graphics, (byte) 1, (byte) 7);
                this.drawCountdown(graphics);
                this.drawMessageScroll(graphics);
                break;
            }

            case 2: {
                this.drawBackground(graphics);
                this.drawGameScreen(graphics);
                this.drawRevealPlayer(graphics);
                this.drawOpponentWait(graphics);
                this.drawRevealOpponent(graphics);
                this.drawSoftKeys(graphics, (byte) 1, (byte) 7);
                this.drawCountdown(graphics);
                this.drawMessageScroll(graphics);
                break;
            }

            case 3: {
                this.drawBackground(graphics);
                this.drawWinAnim(graphics);
                this.drawSoftKeys(graphics, (byte) 1, (byte) 7);
                this.drawMessageScroll(graphics);
                break;
            }

            case 4: {
                this.drawBackground(graphics);
                this.drawLoseAnim(graphics);
                this.drawSoftKeys(graphics, (byte) 1, (byte) 7);
                this.drawMessageScroll(graphics);
                break;
            }

            case 5: {
                this.drawBackground(graphics);
                this.drawTieAnim(graphics);
                this.drawSoftKeys(graphics, (byte) 1, (byte) 7);
                this.drawMessageScroll(graphics);
                break;
            }

            case 6: {
                this.drawBackground(graphics);
                this.drawContinueScreen(graphics);
                break;
            }

            case 7: {
                this.drawBackground(graphics);
                this.drawWaitScreen(graphics);
                this.drawSoftKeys(graphics, (byte) 1, (byte) 7);
                this.drawMessageScroll(graphics);
                break;
            }

            case 8: {
                this.drawHelpScreen(graphics);
                break;
            }

            case 9: {
                this.drawBackground(graphics);
                this.drawBetScreen(graphics);
                this.drawCountdown(graphics);
                this.drawMessageScroll(graphics);
                break;
            }

            case 10: {
                this.drawBackground(graphics);
                this.drawLostScreen(graphics);
                break;
            }

            case 11: {
                this.drawProfileScreen(graphics);
                break;
            }

            case 12: {
                this.drawSoundScreen(graphics);
                break;
            }
        }
        this.drawMenuTabs(graphics);
        this.drawPopup(graphics);
        if (this.chatOpen) {
            this.drawChatPanel(graphics);
        }
    }

    /**
     * Filled box with a black outline and two darker inner outlines, 1 and 2 px in.
     */
    private static void drawPanelBox(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setColor(235, 97, 0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(161, 34, 0);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(125, 0, 0);
        graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
    }

    /**
     * softKeysImage is a column of 12 px label rows. The row index shifts the sheet up behind a 25
     * x 12 clip at each bottom corner, and -1 leaves that side empty.
     */
    private void drawSoftKeys(final Graphics graphics, final byte leftRow, final byte rightRow) {
        drawPanelBox(graphics, 0, 184, 176, 20);
        if (leftRow != -1) {
            graphics.setClip(5, 188, 25, 12);
            graphics.drawImage(this.softKeysImage, 5, 188 - 12 * leftRow, Graphics.TOP | Graphics.LEFT);
        }
        if (rightRow != -1) {
            graphics.setClip(146, 188, 25, 12);
            graphics.drawImage(this.softKeysImage, 146, 188 - 12 * rightRow, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, 176, 204);
    }

    private void drawBackground(final Graphics graphics) {
        graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Loads '/<name>.png' from the resources. On failure it logs and returns a 1 x 1 image, and
     * returns null only if even that cannot be made.
     */
    private Image loadImage(final String s) {
        try {
            return Image.createImage(new StringBuffer("/").append(s).append(".png").toString());
        }
        catch (Exception ex) {
            debugLog(new StringBuffer("ERR IMAGE:").append(s).toString());
        }
        try {
            return Image.createImage(1, 1);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Shows the current sound setting, with the labels for handleSoundKey's toggle on the left and
     * return on the right.
     */
    private void drawSoundScreen(final Graphics graphics) {
        drawPanelBox(graphics, 0, 120, 176, 84);
        drawDialogFrame(graphics, 0, 120, 176, 84);
        graphics.setColor(125, 0, 0);
        graphics.drawString(new StringBuffer("\u97f3\u6548\uff1a").append(this.soundOn ? "\u5f00" : "\u5173").toString(), 88, 120 + RockPaperScissorsGame.fontHeight, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("\u4fee\u6539", 9, 199, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("\u8fd4\u56de", 167, 199, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws nothing for -1. State 0 shows only a wait line; state 1 shows two lines and both soft
     * key labels.
     */
    private void drawPopup(final Graphics graphics) {
        if (popupState == -1) {
            return;
        }
        drawPanelBox(graphics, 0, 120, 176, 84);
        drawDialogFrame(graphics, 0, 120, 176, 84);
        graphics.setColor(125, 0, 0);
        if (popupState == 0) {
            graphics.drawString("\u8bf7\u7a0d\u7b49...", 88, 120 + RockPaperScissorsGame.fontHeight, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (popupState == 1) {
            graphics.drawString("\u6b63\u7b49\u5f85\u6e38\u620f\u5f00\u59cb\uff0c", 88, 120 + RockPaperScissorsGame.fontHeight, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u786e\u5b9a\u9000\u51fa\u5417?", 88, 120 + (RockPaperScissorsGame.fontHeight << 1), Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u786e\u5b9a", 9, 199, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString("\u8fd4\u56de", 167, 199, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Scrolls the head message leftwards 5 px per paint from the right edge of the centred strip.
     * Once the text has fully passed the left edge it restarts, and after two passes the message
     * is removed; the ticker hides when the queue is empty. A 60 px text in a 108 px strip takes
     * 34 steps per pass.
     */
    private void drawMessageScroll(final Graphics graphics) {
        if (this.messageShowing) {
            // Subtraction binds tighter than >>, so this is (176 - messageWidth) / 2, centring the
            // strip.
            final int n = 176 - this.messageWidth >> 1;
            final int stringWidth = RockPaperScissorsGame.font.stringWidth((String) this.messageQueue.elementAt(0));
            graphics.setClip(n, 184, this.messageWidth, 20);
            graphics.setColor(255, 255, 255);
            graphics.fillRoundRect(n, 204 - (RockPaperScissorsGame.fontHeight - 2), this.messageWidth, RockPaperScissorsGame.fontHeight - 2, 6, 6);
            graphics.setColor(0);
            graphics.drawString((String) this.messageQueue.elementAt(0), n + this.messageX, 204, Graphics.BASELINE | Graphics.LEFT);
            if (stringWidth + this.messageX > 0) {
                this.messageX -= 5;
            }
            else {
                this.messageX = this.messageWidth;
                ++this.messageRepeats;
                if (this.messageRepeats >= 2) {
                    this.messageRepeats = 0;
                    this.messageQueue.removeElementAt(0);
                    if (this.messageQueue.size() <= 0) {
                        this.messageShowing = false;
                    }
                }
            }
            graphics.setClip(0, 0, 176, 204);
        }
    }

    /**
     * Shows six fields of the opponent's seat, 1 - myIndex, as label and value lines centred
     * vertically. With six labels and a 16 px font the block starts at (204 - 96) / 2 = 54.
     */
    private void drawProfileScreen(final Graphics graphics) {
        drawPanelBox(graphics, 0, 0, 176, 204);
        drawDialogFrame(graphics, 0, 0, 176, 204);
        graphics.setColor(125, 0, 0);
        final int n = 204 - Strings.profileLabels.length * RockPaperScissorsGame.fontHeight >> 1;
        graphics.drawString(new StringBuffer(String.valueOf(Strings.profileLabels[0])).append("\uff1a").append(players[1 - myIndex].playerId).toString(), 7, n, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(new StringBuffer(String.valueOf(Strings.profileLabels[1])).append("\uff1a").append(players[1 - myIndex].playerName).toString(), 7, n + 1 * RockPaperScissorsGame.fontHeight, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(new StringBuffer(String.valueOf(Strings.profileLabels[2])).append("\uff1a").append(players[1 - myIndex].gender).toString(), 7, n + 2 * RockPaperScissorsGame.fontHeight, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(new StringBuffer(String.valueOf(Strings.profileLabels[3])).append("\uff1a").append(players[1 - myIndex].region).toString(), 7, n + 3 * RockPaperScissorsGame.fontHeight, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(new StringBuffer(String.valueOf(Strings.profileLabels[4])).append("\uff1a").append(players[1 - myIndex].winRate).append("%").toString(), 7, n + 4 * RockPaperScissorsGame.fontHeight, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(new StringBuffer(String.valueOf(Strings.profileLabels[5])).append("\uff1a").append(players[1 - myIndex].scoreText).toString(), 7, n + 5 * RockPaperScissorsGame.fontHeight, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("\u8fd4\u56de", 167, 199, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void drawLostScreen(final Graphics graphics) {
        drawPanelBox(graphics, 0, 120, 176, 84);
        drawDialogFrame(graphics, 0, 120, 176, 84);
        graphics.setColor(125, 0, 0);
        graphics.drawString("\u8f93\u5149\u4e86\uff0c\u8fd4\u56de\u5927\u5385!", 88, 120 + RockPaperScissorsGame.fontHeight, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("\u786e\u5b9a", 9, 199, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Text and soft key labels follow subState and match handleBetKey. 0 shows the typed bet with
     * a cursor and any error. 1 and 3 show waiting text. 2 shows the offered amount with the
     * answer labels, or the own-score error with its own label pair.
     */
    private void drawBetScreen(final Graphics graphics) {
        drawPanelBox(graphics, 0, 120, 176, 84);
        drawDialogFrame(graphics, 0, 120, 176, 84);
        graphics.setColor(125, 0, 0);
        switch (subState) {
            case 0: {
                final int n = 120 + RockPaperScissorsGame.fontHeight;
                // A bet of 0 shows only the cursor after the prompt, not a leading 0.
                if (bet == 0) {
                    graphics.drawString(new StringBuffer(String.valueOf(Strings.betPrompt)).append("_").toString(), 88, n, Graphics.TOP | Graphics.HCENTER);
                }
                else {
                    graphics.drawString(new StringBuffer(String.valueOf(Strings.betPrompt)).append(bet).append("_").toString(), 88, n, Graphics.TOP | Graphics.HCENTER);
                }
                if (needScore) {
                    graphics.drawString("\u8bf7\u60a8\u538b\u5206", 88, n + RockPaperScissorsGame.fontHeight, Graphics.TOP | Graphics.HCENTER);
                }
                if (betError == 0) {
                    graphics.drawString("\u60a8\u7684\u5206\u6570\u4e0d\u591f", 88, n + RockPaperScissorsGame.fontHeight, Graphics.TOP | Graphics.HCENTER);
                }
                else if (betError == 1) {
                    graphics.drawString("\u5bf9\u5bb6\u5206\u6570\u4e0d\u591f", 88, n + RockPaperScissorsGame.fontHeight, Graphics.TOP | Graphics.HCENTER);
                }
                graphics.drawString("\u786e\u5b9a", 9, 199, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("\u64a4\u6d88", 167, 199, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }

            case 1: {
                graphics.drawString(Strings.waitingForBet, 88, 120 + RockPaperScissorsGame.fontHeight, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("\u8fd4\u56de", 9, 199, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("\u804a\u5929", 167, 199, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }

            case 2: {
                final int n2 = 120 + RockPaperScissorsGame.fontHeight;
                graphics.drawString(new StringBuffer(String.valueOf(Strings.betOfferPrefix)).append(bet).append(Strings.betOfferSuffix).toString(), 88, n2, Graphics.TOP | Graphics.HCENTER);
                if (betError == 0) {
                    graphics.drawString("\u60a8\u7684\u5206\u6570\u4e0d\u591f", 88, n2 + RockPaperScissorsGame.fontHeight, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("\u786e\u5b9a", 9, 199, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString("\u8fd4\u56de", 167, 199, Graphics.BOTTOM | Graphics.RIGHT);
                    break;
                }
                graphics.drawString("\u540c\u610f", 9, 199, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("\u62d2\u7edd", 167, 199, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }

            case 3: {
                graphics.drawString(Strings.waitingForAnswer, 88, 120 + RockPaperScissorsGame.fontHeight, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("\u8fd4\u56de", 9, 199, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("\u804a\u5929", 167, 199, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
        }
    }

    /**
     * Own avatar and name near the bottom, and a centred wait line; (204 - fontHeight) >> 1 places
     * it at mid-height.
     */
    private void drawWaitScreen(final Graphics graphics) {
        this.drawAvatar(graphics, players[myIndex].avatarId, 0, 160);
        graphics.setColor(16777215);
        graphics.drawString(players[myIndex].playerName, 25, 160, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(255, 239, 250);
        graphics.fillRoundRect(16, 80, 144, 44, 10, 10);
        graphics.setColor(255, 160, 160);
        graphics.drawRoundRect(16, 80, 144, 44, 10, 10);
        graphics.setColor(125, 0, 0);
        graphics.drawString("\u7b49\u5f85\u5f00\u59cb(1/2)", 88, 204 - RockPaperScissorsGame.fontHeight >> 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * This client's seat runs along the bottom with the round number, win rate, score and, in a
     * match, the agreed bet. The opponent's avatar, name and win rate run along the top.
     */
    private void drawGameScreen(final Graphics graphics) {
        this.drawAvatar(graphics, players[myIndex].avatarId, 0, 160);
        graphics.setColor(16777215);
        graphics.drawString(players[myIndex].playerName, 40, 159, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(new StringBuffer("\u7b2c").append(roundNumber).append("\u5c40").toString(), 0, 160, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(new StringBuffer("\u80dc\u7387").append(players[myIndex].winRate).append("%").toString(), 174, 179, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawString(new StringBuffer("\u603b\u5206").append(players[myIndex].scoreText).toString(), 25, 179, Graphics.BOTTOM | Graphics.LEFT);
        if (!this.singlePlayer) {
            graphics.drawString(new StringBuffer("\u538b\u5206:").append(players[myIndex].bet).toString(), 174, 159, Graphics.BOTTOM | Graphics.RIGHT);
        }
        this.drawAvatar(graphics, players[1 - myIndex].avatarId, 0, 0);
        graphics.setColor(16777215);
        graphics.drawString(players[1 - myIndex].playerName, 25, 5, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(new StringBuffer("\u80dc\u7387").append(players[1 - myIndex].winRate).append("%").toString(), 174, 0, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * headsImage is a strip of 24 px faces. avatarId shifts it left behind a 24 x 24 clip, so id 3
     * shows the strip from x 72.
     */
    private void drawAvatar(final Graphics graphics, final int avatarId, final int x, final int y) {
        graphics.setClip(x, y, 24, 24);
        graphics.drawImage(this.headsImage, x - avatarId * 24, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 204);
    }

    /**
     * Each paint moves to the next of three frames. The small sparkle also jumps between three
     * fixed positions in step with the frame.
     */
    private void drawShine(final Graphics graphics) {
        ++this.animFrame;
        if (this.animFrame > 2) {
            this.animFrame = 0;
        }
        graphics.setClip(0, 130, 39, 33);
        graphics.drawImage(this.shine2Image, 0 - this.animFrame * 39, 130, Graphics.TOP | Graphics.LEFT);
        final int[] shineX = {19, 14, 8};
        final int[] shineY = {84, 98, 117};
        graphics.setClip(shineX[this.animFrame], shineY[this.animFrame], 17, 14);
        graphics.drawImage(this.shine0Image, shineX[this.animFrame] - this.animFrame * 17, shineY[this.animFrame], Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 204);
    }

    /**
     * Counts one per paint and fires onCountdownEnd on the paint that finds 0. clearCountdown then
     * sets -1, and -1 / 7 is 0 in Java, so that frame still shows 0.
     */
    private void drawCountdown(final Graphics graphics) {
        if (this.countdownActive) {
            if (this.countdown > 0) {
                --this.countdown;
            }
            else if (this.countdown == 0) {
                this.clearCountdown();
                this.onCountdownEnd();
            }
            graphics.setColor(15991878);
            graphics.drawString(new StringBuffer(String.valueOf(this.countdown / 7)).append("\u79d2").toString(), 88, 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Animates a swipe over four paints. subFrame 1, 2 and 3 step handsPhase through the two
     * in-between layouts, and on the fourth paint handOrder rotates, the hands return to rest and
     * the sound plays. A left swipe turns a, b, c into c, a, b, and a right swipe into b, c, a.
     * Without a swipe, subFrame stays 0 and the resting layout is redrawn with the centre hand
     * shaking.
     */
    private void drawHandsPhase(final Graphics graphics) {
        if (!this.handsVisible) {
            return;
        }
        if (this.swipeLeft || this.swipeRight) {
            ++this.subFrame;
        }
        switch (this.handsPhase) {
            case 0: {
                // Only in the resting layout is the centre hand drawn with shake set.
                this.drawHand(graphics, 28, 20, this.handOrder[0], false);
                this.drawHand(graphics, 66, 75, this.handOrder[1], true);
                this.drawHand(graphics, 103, 20, this.handOrder[2], false);
                if (this.subFrame >= 1) {
                    this.handsPhase = 1;
                    break;
                }
                break;
            }

            case 1: {
                if (this.swipeLeft) {
                    this.drawHand(graphics, 33, 40, this.handOrder[0], false);
                    this.drawHand(graphics, 88, 70, this.handOrder[1], false);
                    this.drawHand(graphics, 91, 5, this.handOrder[2], false);
                }
                else if (this.swipeRight) {
                    this.drawHand(graphics, 47, 5, this.handOrder[0], false);
                    this.drawHand(graphics, 48, 70, this.handOrder[1], false);
                    this.drawHand(graphics, 108, 40, this.handOrder[2], false);
                }
                if (this.subFrame >= 2) {
                    this.handsPhase = 2;
                    break;
                }
                break;
            }

            case 2: {
                if (this.swipeLeft) {
                    this.drawHand(graphics, 51, 55, this.handOrder[0], false);
                    this.drawHand(graphics, 90, 54, this.handOrder[1], false);
                    this.drawHand(graphics, 69, 20, this.handOrder[2], false);
                }
                else if (this.swipeRight) {
                    this.drawHand(graphics, 66, 19, this.handOrder[0], false);
                    this.drawHand(graphics, 51, 54, this.handOrder[1], false);
                    this.drawHand(graphics, 88, 54, this.handOrder[2], false);
                }
                if (this.subFrame >= 3) {
                    this.handsPhase = 3;
                    break;
                }
                break;
            }

            case 3: {
                if (this.subFrame >= 3) {
                    if (this.swipeLeft) {
                        final byte b = this.handOrder[2];
                        this.handOrder[2] = this.handOrder[1];
                        this.handOrder[1] = this.handOrder[0];
                        this.handOrder[0] = b;
                        this.swipeLeft = false;
                    }
                    else if (this.swipeRight) {
                        final byte b = this.handOrder[0];
                        this.handOrder[0] = this.handOrder[1];
                        this.handOrder[1] = this.handOrder[2];
                        this.handOrder[2] = b;
                        this.swipeRight = false;
                    }
                    this.handsPhase = 0;
                    this.subFrame = 0;
                    this.playSound();
                }
                this.drawHand(graphics, 28, 20, this.handOrder[0], false);
                this.drawHand(graphics, 66, 75, this.handOrder[1], false);
                this.drawHand(graphics, 103, 20, this.handOrder[2], false);
                break;
            }
        }
        this.drawSelector(graphics);
    }

    /**
     * Maps hand id 0, 1 and 2 to sprite columns 1, 0 and 2 in both sheets. Each hand has two 31 px
     * frames in handGlyphImage, so hand 2 uses x offsets 124 and 155.
     */
    private void drawHand(final Graphics graphics, final int x, final int y, final int hand, final boolean shake) {
        int column = -1;
        if (hand == 0) {
            column = 1;
        }
        else if (hand == 1) {
            column = 0;
        }
        else if (hand == 2) {
            column = 2;
        }
        graphics.setClip(x, y, 44, 44);
        graphics.drawImage(this.handBackImage, x - 44 * column, y, Graphics.TOP | Graphics.LEFT);
        final int glyphX = x + 7;
        final int glyphY = y + 6;
        graphics.setClip(glyphX, glyphY, 31, 30);
        int frame = 0;
        // Only the centre hand drawn with shake set shakes. shakeFrame alternates 0 and 1 while
        // subFrame is at most 6, and the selector arrow uses the same frame.
        if (shake && hand == this.handOrder[1]) {
            if (this.subFrame <= 6) {
                ++this.shakeFrame;
                if (this.shakeFrame >= 2) {
                    this.shakeFrame = 0;
                }
            }
            else {
                this.shakeFrame = 0;
            }
            frame = this.shakeFrame;
        }
        graphics.drawImage(this.handGlyphImage, glyphX - ((column << 1) + frame) * 31, glyphY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 204);
    }

    /**
     * The pointer uses the centre hand's shakeFrame, so the two move in step.
     */
    private void drawSelector(final Graphics graphics) {
        graphics.setClip(117, 110, 31, 37);
        graphics.drawImage(this.pointImage, 117 - this.shakeFrame * 31, 110, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 204);
    }

    /**
     * Slides the chosen hand down 4 px per paint from y 75 while the delay counts from 10 to 0,
     * and it settles at y 119 once the delay is -1. At 0 it moves to screen 2 and starts the
     * opponent wait. In single-player mode the opponent's gesture is revealTimer % 3, with the
     * timer set to 10 + ms % 17, so 14 gives 2. In a match the countdown is rearmed and the wait
     * lasts up to 480 paints unless a CQ-HIM record ends it.
     */
    private void drawRevealPlayer(final Graphics graphics) {
        if (playerRevealDelay == -2) {
            return;
        }
        if (this.playerRevealDelay > 0) {
            --this.playerRevealDelay;
        }
        else if (this.playerRevealDelay == 0) {
            --this.playerRevealDelay;
            screen = 2;
            this.opponentPending = true;
            if (this.singlePlayer) {
                this.revealTimer = (short)(System.currentTimeMillis() % 17L + 10L);
                players[1 - myIndex].gesture = this.revealTimer % 3;
            }
            else {
                this.armCountdown();
                this.revealTimer = 480;
            }
        }
        this.drawHand(graphics, 66, 75 + (10 - playerRevealDelay) * 4, players[myIndex].gesture, false);
    }

    /**
     * Cycles three 26 px frames of handImage by revealTimer % 3 while the timer counts down, and
     * at 0 ends the wait and starts the opponent's reveal. A CQ-HIM record clears opponentPending
     * first, which stops the wait early.
     */
    private void drawOpponentWait(final Graphics graphics) {
        if (!this.opponentPending) {
            return;
        }
        if (this.revealTimer > 0) {
            --this.revealTimer;
        }
        else {
            this.opponentPending = false;
            this.opponentRevealDelay = 10;
        }
        graphics.setClip(75, 75, 26, 28);
        graphics.drawImage(this.handImage, 75 - this.revealTimer % 3 * 26, 75, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 204);
    }

    /**
     * Slides the opponent's hand up 4 px per paint from y 75, then decides the round. Result 0
     * goes to screen 3, 1 to screen 4 and 2 to screen 5, each with the sound. In a match, a result
     * of 0 or 1 with a rounded score of 0 or less goes to screen 10 instead.
     */
    private void drawRevealOpponent(final Graphics graphics) {
        if (opponentRevealDelay == -2) {
            return;
        }
        if (this.opponentRevealDelay > 0) {
            --this.opponentRevealDelay;
        }
        else if (this.opponentRevealDelay == 0) {
            --this.opponentRevealDelay;
            players[myIndex].roundResult = this.compareHands();
            switch (players[myIndex].roundResult) {
                case 0: {
                    if (this.singlePlayer || players[myIndex].getRoundedScore() > 0) {
                        screen = 3;
                        this.playSound();
                        break;
                    }
                    this.screen = 10;
                    break;
                }

                case 1: {
                    if (this.singlePlayer || players[myIndex].getRoundedScore() > 0) {
                        screen = 4;
                        this.playSound();
                        break;
                    }
                    this.screen = 10;
                    break;
                }

                case 2: {
                    screen = 5;
                    this.playSound();
                    break;
                }
            }
        }
        this.drawHand(graphics, 66, 75 - (10 - this.opponentRevealDelay) * 4, players[1 - myIndex].gesture, false);
    }

    /**
     * Runs for 13 paints, then switches to continue screen 6. The shine overlay shows in the first
     * three of every six frames, with each phase at its own offset into shine1Image.
     */
    private void drawWinAnim(final Graphics graphics) {
        if (players[myIndex].roundResult != 0) {
            return;
        }
        ++this.animCounter;
        if (this.animCounter > 12) {
            this.animCounter = 0;
            this.screen = 6;
        }
        graphics.setColor(14807038);
        graphics.fillRoundRect(8, 83, 160, 37, 10, 10);
        graphics.drawImage(this.winImage, 8, 83, Graphics.TOP | Graphics.LEFT);
        final int phase;
        if ((phase = this.animCounter % 6) < 3) {
            final int[] shineX = {6, -156, -314};
            final int[] shineY = {14, 8, -2};
            graphics.setClip(8, 83, 158, 23);
            graphics.drawImage(this.shine1Image, 8 + shineX[phase], 83 + shineY[phase], Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 176, 204);
        }
    }

    /**
     * Same 13-paint timing as the win animation, without the shine.
     */
    private void drawLoseAnim(final Graphics graphics) {
        if (players[myIndex].roundResult != 1) {
            return;
        }
        ++this.animCounter;
        if (this.animCounter > 12) {
            this.animCounter = 0;
            this.screen = 6;
        }
        graphics.setColor(14807038);
        graphics.fillRoundRect(10, 85, 155, 34, 10, 10);
        graphics.drawImage(this.loseImage, 10, 85, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * After 13 paints, single-player mode goes to the continue prompt, while a match starts the
     * next hand at once on screen 1 with no new bet. The countdown is armed in both cases, but
     * only screens 1, 2 and 9 draw it and so advance it.
     */
    private void drawTieAnim(final Graphics graphics) {
        ++this.animCounter;
        if (this.animCounter > 12) {
            this.animCounter = 0;
            if (this.singlePlayer) {
                this.screen = 6;
            }
            else {
                this.resetTurn();
                this.screen = 1;
            }
            this.armCountdown();
        }
        // The badge pair is the mirror ending at the centre and the plain image starting there.
        graphics.drawImage(this.pingMirrorImage, 88, 75, Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(this.pingImage, 88, 75, Graphics.TOP | Graphics.LEFT);
        // (54 - fontHeight) >> 1 centres the text in a 54 px band below y 75. The eight offset
        // draws give a dark outline under the white text.
        final int n2 = 75 + (54 - RockPaperScissorsGame.fontHeight >> 1);
        graphics.setColor(125, 0, 0);
        graphics.drawString(Strings.drawText, 89, n2, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(Strings.drawText, 87, n2, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(Strings.drawText, 89, n2 + 1, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(Strings.drawText, 87, n2 + 1, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(Strings.drawText, 88, n2 + 1, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(Strings.drawText, 89, n2 - 1, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(Strings.drawText, 87, n2 - 1, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(Strings.drawText, 88, n2 - 1, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(16777215);
        graphics.drawString(Strings.drawText, 88, n2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Rounded inner panel inset 7 px on each side, drawn over a drawPanelBox of the same size.
     */
    private static void drawDialogFrame(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setColor(255, 239, 250);
        graphics.fillRoundRect(x + 7, y + 7, width - 14, height - 14, 10, 10);
        graphics.setColor(255, 160, 160);
        graphics.drawRoundRect(x + 7, y + 7, width - 14, height - 14, 10, 10);
    }

    /**
     * Stacks one 51 x 17 tab per item upward from y 167, with item 0 lowest, which is why DOWN
     * lowers the selection in handlePopupMenuKey. The selected tab uses the sheet's first 51 px
     * column and the others the second. Each label is row menuItems[i] of fontImage: (id << 3) +
     * (id << 2) = 12 * id, so item 4 starts at y 48 of the sheet.
     */
    private void drawMenuTabs(final Graphics graphics) {
        if (!this.menuVisible) {
            return;
        }
        for (int i = 0; i < this.menuCount; ++i) {
            int n = 167 - 17 * i;
            graphics.setClip(0, n, 51, 17);
            if (this.menuSelection == i) {
                graphics.drawImage(this.popMenuImage, 0, n, Graphics.TOP | Graphics.LEFT);
            }
            else {
                graphics.drawImage(this.popMenuImage, -51, n, Graphics.TOP | Graphics.LEFT);
            }
            n += 2;
            graphics.setClip(2, n, 47, 12);
            graphics.drawImage(this.fontImage, 2, n - (this.menuItems[i] << 3) - (this.menuItems[i] << 2), Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, 176, 204);
        this.drawSoftKeys(graphics, (byte)2, (byte)0);
    }

    /**
     * The continue label appears only for a rounded score of 0 or more, the same test
     * handleContinueKey applies. The leave label is drawn in both cases.
     */
    private void drawContinueScreen(final Graphics graphics) {
        drawPanelBox(graphics, 0, 120, 176, 84);
        drawDialogFrame(graphics, 0, 120, 176, 84);
        graphics.setColor(125, 0, 0);
        if (players[myIndex].getRoundedScore() >= 0) {
            graphics.drawString("\u662f\u5426\u7ee7\u7eed", 88, 120 + RockPaperScissorsGame.fontHeight, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u7ee7\u7eed", 167, 199, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else {
            graphics.drawString("\u592a\u5dee\u4e86\uff0c\u4f60\u8f93\u5149\u4e86", 88, 120 + RockPaperScissorsGame.fontHeight, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.drawString("\u79bb\u5f00", 9, 199, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Shows helpVisibleLines lines from helpScroll. An up-pointing triangle near y 187 appears
     * when lines are hidden above, and a down-pointing one near y 195 when more follow below.
     */
    private void drawHelpScreen(final Graphics graphics) {
        drawPanelBox(graphics, 0, 0, 176, 204);
        drawDialogFrame(graphics, 0, 0, 176, 204);
        graphics.setColor(125, 0, 0);
        // (176 - 146) >> 1 = 15 px left margin, centring the wrapped help text.
        final int n = 176 - this.helpWidth >> 1;
        graphics.drawString("\u6e38\u620f\u5e2e\u52a9", 88, 10, Graphics.TOP | Graphics.HCENTER);
        int i = 0;
        while (i < this.helpVisibleLines) {
            if (i + helpScroll < this.helpLines.size()) {
                graphics.drawString((String) this.helpLines.elementAt(helpScroll + i), n, 30 + RockPaperScissorsGame.fontHeight * i, Graphics.TOP | Graphics.LEFT);
            }
            ++i;
        }
        graphics.drawString("\u8fd4\u56de", 167, 199, Graphics.BOTTOM | Graphics.RIGHT);
        if (helpScroll > 0) {
            for (int j = 0; j < 4; ++j) {
                graphics.drawLine(88 - j, 187 + j, 88 + j, 187 + j);
            }
        }
        if (this.helpVisibleLines + helpScroll < this.helpLines.size()) {
            for (int k = 0; k < 4; ++k) {
                graphics.drawLine(88 - k, 195 - k, 88 + k, 195 - k);
            }
        }
    }

    /**
     * Returns 2 for equal gestures, 1 for the (mine, theirs) pairs (0, 2), (1, 0) and (2, 1), and
     * 0 for the other unequal pairs. The caller shows 0 as a win, 1 as a loss and 2 as a draw, so
     * mine 0 against theirs 1 is a win.
     */
    private int compareHands() {
        final int myGesture = players[myIndex].gesture;
        final int theirGesture = players[1 - myIndex].gesture;
        if (myGesture == theirGesture) {
            return 2;
        }
        if ((myGesture == 0 && theirGesture == 2) || (myGesture == 1 && theirGesture == 0) || (myGesture == 2 && theirGesture == 1)) {
            return 1;
        }
        return 0;
    }

    /**
     * Dispatches the buffered key. An open menu takes it first, then a confirm popup, then the
     * handler for the current screen. The key is cleared afterwards, so each press acts on one
     * tick only and holding a key does not repeat it.
     */
    private void handleInput() {
        int lastKey;
        if ((lastKey = this.lastKey) == 100) {
            return;
        }
        if (this.menuVisible) {
            this.handlePopupMenuKey(lastKey);
        }
        else if (popupState == 1) {
            // In the confirm popup the left soft key quits. The right one closes it and also
            // releases the lock set by the menu.
            if (lastKey == -21) {
                this.doNetAction(2);
            }
            else if (lastKey == -22) {
                popupState = -1;
                inputLocked = false;
            }
        }
        else {
            switch (this.screen) {
                case 1: {
                    this.handlePlayKey(lastKey);
                    break;
                }
                case 2: {
                    this.handleRevealKey(lastKey);
                    break;
                }
                case 3:
                case 4:
                case 5: {
                    this.handleResultKey(lastKey);
                    break;
                }
                case 6: {
                    this.handleContinueKey(lastKey);
                    break;
                }
                case 7: {
                    this.handleWaitKey(lastKey);
                    break;
                }
                case 8: {
                    this.handleHelpKey(lastKey);
                    break;
                }
                case 9: {
                    this.handleBetKey(lastKey);
                    break;
                }
                case 10: {
                    this.handleEndKey(lastKey);
                    break;
                }
                case 11: {
                    this.handleProfileKey(lastKey);
                    break;
                }
                case 12: {
                    this.handleSoundKey(lastKey);
                    break;
                }
            }
        }
        this.keyHeld = false;
        if (!this.keyHeld) {
            this.lastKey = 100;
        }
    }

    /**
     * Down and up wrap around the wrapped chat lines. Right soft key opens the chat input and '0'
     * closes the panel.
     */
    private void scrollChat(final int n) {
        if (n == DOWN) {
            ++this.chatScroll;
            if (this.chatScroll >= this.wrappedChat.size()) {
                this.chatScroll = 0;
            }
        }
        else if (n == UP) {
            --this.chatScroll;
            if (this.chatScroll < 0) {
                this.chatScroll = Math.max(this.wrappedChat.size() - 1, 0);
            }
        }
        else if (n == -22) {
            this.openChatInput();
        }
        else if (n == KEY_NUM0) {
            this.chatOpen = !this.chatOpen;
            this.chatScroll = 0;
        }
    }

    /**
     * While the chat panel is open, every key goes to it. Otherwise the left soft key opens the
     * menu, the right one the chat input, and 0 opens the panel above the soft key bar.
     */
    private void handleResultKey(final int n) {
        if (this.chatOpen) {
            this.scrollChat(n);
            return;
        }
        if (n == -21) {
            this.openPopupMenu((byte)3);
        }
        else if (n == -22) {
            this.openChatInput();
        }
        else if (n == KEY_NUM0) {
            this.chatOpen = !this.chatOpen;
            this.prevScreen = this.screen;
            this.chatScroll = 0;
            this.panelY = 184;
        }
    }

    /**
     * Only the left soft key works here. It sends the quit request, whose reply leads to the
     * lobby.
     */
    private void handleEndKey(final int n) {
        if (n == -21) {
            this.doNetAction(2);
        }
    }

    /**
     * Digits build the bet only in subState 0. In the other states, 0 toggles the chat panel,
     * placed at y 204 because this screen draws no soft key bar. The left soft key confirms,
     * accepts or quits, and the right one clears, refuses or opens chat, depending on subState.
     */
    private void handleBetKey(final int n) {
        if (this.chatOpen) {
            this.scrollChat(n);
            return;
        }
        switch (n) {
            case KEY_NUM0: {
                if (this.subState == 0) {
                    this.appendDigit(0);
                    break;
                }
                this.chatOpen = !this.chatOpen;
                this.prevScreen = this.screen;
                this.chatScroll = 0;
                this.panelY = 204;
                break;
            }
            case KEY_NUM1: {
                this.appendDigit(1);
                break;
            }
            case KEY_NUM2: {
                this.appendDigit(2);
                break;
            }
            case KEY_NUM3: {
                this.appendDigit(3);
                break;
            }
            case KEY_NUM4: {
                this.appendDigit(4);
                break;
            }
            case KEY_NUM5: {
                this.appendDigit(5);
                break;
            }
            case KEY_NUM6: {
                this.appendDigit(6);
                break;
            }
            case KEY_NUM7: {
                this.appendDigit(7);
                break;
            }
            case KEY_NUM8: {
                this.appendDigit(8);
                break;
            }
            case KEY_NUM9: {
                this.appendDigit(9);
                break;
            }
            case -21: {
                if (this.subState == 0) {
                    if (!this.singlePlayer) {
                        // Checks run in order: a positive bet, then this client's rounded score,
                        // then the opponent's. With an own score of 50, a bet of 80 sets betError
                        // 0 and clears the bet.
                        if (this.bet <= 0) {
                            this.needScore = true;
                            this.betError = -1;
                            return;
                        }
                        if (players[myIndex].getRoundedScore() < this.bet) {
                            this.betError = 0;
                            this.bet = 0;
                            return;
                        }
                        if (players[1 - myIndex].getRoundedScore() < this.bet) {
                            this.betError = 1;
                            this.bet = 0;
                            return;
                        }
                        // The bet is sent, and the dialog waits for the answer under a fresh
                        // countdown.
                        this.doNetAction(3);
                        this.subState = 3;
                        this.armCountdown();
                        return;
                    }
                    break;
                }
                else if (this.subState == 1) {
                    this.doNetAction(2);
                    return;
                }
                else if (this.subState == 2) {
                    // After a CQ-NOT reply (betError 0), this key returns to typing a new bet.
                    // Otherwise accepting first checks this client's own score.
                    if (this.betError >= 0) {
                        this.subState = 0;
                        this.betError = -1;
                        this.bet = 0;
                        return;
                    }
                    if (players[myIndex].getRoundedScore() < this.bet) {
                        this.betError = 0;
                        return;
                    }
                    this.doNetAction(3);
                    this.subState = 3;
                    this.armCountdown();
                    return;
                }
                else if (this.subState == 3) {
                    this.doNetAction(2);
                    return;
                }
                break;
            }
            case -22: {
                if (this.subState == 0) {
                    this.bet = 0;
                    this.betError = -1;
                    return;
                }
                else if (this.subState == 1) {
                    this.openChatInput();
                    return;
                }
                else if (this.subState == 2) {
                    // With a score error, the right key quits the match. Otherwise refusing
                    // returns to typing a bet.
                    if (this.betError >= 0) {
                        this.doNetAction(2);
                        this.betError = -1;
                        return;
                    }
                    this.subState = 0;
                    this.bet = 0;
                    return;
                }
                else if (this.subState == 3) {
                    this.openChatInput();
                    return;
                }
                break;
            }
        }
    }

    /**
     * Appends the digit in decimal: a bet of 12 and the digit 5 give 125, and 0 followed by 0
     * stays 0. A result beyond int range fails to parse and leaves the bet unchanged. A positive
     * bet clears the empty-bet notice and any score error.
     */
    private void appendDigit(final int n) {
        if (this.subState != 0) {
            return;
        }
        if (this.bet < 0) {
            this.bet = 0;
        }
        try {
            this.bet = Integer.parseInt(new StringBuffer(String.valueOf(this.bet)).append(n).toString());
        }
        catch (Exception ex) {}
        if (this.bet > 0) {
            this.needScore = false;
            this.betError = -1;
        }
    }

    /**
     * The right soft key returns to the stored screen and drops helpLines, which the menu rebuilds
     * on the next open. Scrolling stops at 0 and at size - helpVisibleLines.
     */
    private void handleHelpKey(final int n) {
        switch (n) {
            case -22: {
                this.screen = this.prevScreen;
                inputLocked = false;
                this.helpLines.removeAllElements();
                this.helpLines = null;
                return;
            }
            case UP:
            case KEY_NUM2: {
                --this.helpScroll;
                if (this.helpScroll < 0) {
                    this.helpScroll = 0;
                    return;
                }
                break;
            }
            case DOWN:
            case KEY_NUM8: {
                ++this.helpScroll;
                if (this.helpScroll >= this.helpLines.size() - this.helpVisibleLines) {
                    this.helpScroll = this.helpLines.size() - this.helpVisibleLines;
                    return;
                }
                break;
            }
        }
    }

    /**
     * The toggle is written to the shared settings at once, so the next resetTurn reads the same
     * value back.
     */
    private void handleSoundKey(final int n) {
        if (n == -21) {
            this.soundOn = !this.soundOn;
            getSettings().soundOn = this.soundOn;
        }
        else if (n == -22) {
            this.screen = this.prevScreen;
            inputLocked = false;
        }
    }

    private void handleProfileKey(final int n) {
        if (n == -22) {
            this.screen = this.prevScreen;
            inputLocked = false;
        }
    }

    /**
     * Same key layout as the result screens, but the menu gets the wait-screen items.
     */
    private void handleWaitKey(final int n) {
        if (this.chatOpen) {
            this.scrollChat(n);
            return;
        }
        if (n == -21) {
            this.openPopupMenu((byte)7);
        }
        else if (n == -22) {
            this.openChatInput();
        }
        else if (n == KEY_NUM0) {
            this.chatOpen = !this.chatOpen;
            this.prevScreen = this.screen;
            this.chatScroll = 0;
            this.panelY = 184;
        }
    }

    /**
     * Items are stacked upward, so DOWN moves to a lower index and UP to a higher one, both
     * stopping at the ends. The left soft key runs the selected item and closes the menu. The
     * right one only closes it and releases the record lock.
     */
    private void handlePopupMenuKey(final int n) {
        switch (n) {
            case DOWN:
            case KEY_NUM8: {
                --this.menuSelection;
                if (this.menuSelection < 0) {
                    this.menuSelection = 0;
                    return;
                }
                break;
            }
            case UP:
            case KEY_NUM2: {
                ++this.menuSelection;
                if (this.menuSelection >= this.menuCount) {
                    this.menuSelection = (byte)(this.menuCount - 1);
                    return;
                }
                break;
            }
            case -21: {
                switch (this.menuItems[this.menuSelection]) {
                    case 1: {
                        // Before any begin record, leaving sends a stand request with the wait
                        // notice. After one, single-player mode leaves directly and a match sends
                        // quit.
                        if (!this.beginReceived) {
                            this.popupState = 0;
                            this.doNetAction(4);
                            break;
                        }
                        if (this.singlePlayer) {
                            this.goToLobby((byte)0);
                            break;
                        }
                        this.doNetAction(2);
                        break;
                    }
                    case 2: {
                        if (this.singlePlayer) {
                            this.goToLobby((byte)0);
                            break;
                        }
                        this.doNetAction(2);
                        break;
                    }
                    case 3: {
                        this.prevScreen = this.screen;
                        this.screen = 11;
                        break;
                    }
                    case 4: {
                        this.prevScreen = this.screen;
                        this.screen = 12;
                        break;
                    }
                    // In a match, stand sets standPending so a successful reply leaves with code
                    // 2.
                    case 5: {
                        if (this.singlePlayer) {
                            if (RockPaperScissorsGame.controller != null) {
                                this.goToLobby((byte)2);
                            }
                            break;
                        }
                        this.standPending = true;
                        this.doNetAction(4);
                        break;
                    }
                    case 0: {
                        // The help text is wrapped to 146 px each time it is opened.
                        this.helpLines = wrapText(Strings.helpText, helpWidth);
                        this.prevScreen = this.screen;
                        this.screen = 8;
                        break;
                    }
                }
                this.closePopupMenu();
                return;
            }
            case -22: {
                this.closePopupMenu();
                inputLocked = false;
                break;
            }
        }
    }

    /**
     * Confirming takes the centre hand only at rest (handsPhase 0), so a press during a swipe does
     * nothing. It hides the hands and starts the 10-paint reveal, and in a match it also sends the
     * gesture. Arrow and matching number keys start a swipe by resetting subFrame, so a new swipe
     * during one restarts the count.
     */
    private void handlePlayKey(final int n) {
        if (this.chatOpen) {
            this.scrollChat(n);
            return;
        }
        switch (n) {
            case KEY_NUM0: {
                this.chatOpen = !this.chatOpen;
                this.prevScreen = this.screen;
                this.chatScroll = 0;
                this.panelY = 184;
                return;
            }
            case FIRE:
            case KEY_NUM5: {
                if (this.handsPhase == 0) {
                    players[this.myIndex].gesture = this.handOrder[1];
                    this.handsVisible = false;
                    this.handsPhase = -1;
                    this.playerRevealDelay = 10;
                    if (!this.singlePlayer) {
                        this.doNetAction(0);
                    }
                    break;
                }
                break;
            }
            case UP:
            case LEFT:
            case KEY_NUM2:
            case KEY_NUM4: {
                this.subFrame = 0;
                this.swipeLeft = true;
                break;
            }
            case RIGHT:
            case DOWN:
            case KEY_NUM6:
            case KEY_NUM8: {
                this.subFrame = 0;
                this.swipeRight = true;
                break;
            }
            case -21: {
                this.openPopupMenu((byte)1);
                break;
            }
            case -22: {
                this.openChatInput();
                break;
            }
        }
    }

    /**
     * During the reveal only the chat toggle, the menu and the chat input respond.
     */
    private void handleRevealKey(final int n) {
        if (this.chatOpen) {
            this.scrollChat(n);
            return;
        }
        switch (n) {
            case KEY_NUM0: {
                this.chatOpen = !this.chatOpen;
                this.prevScreen = this.screen;
                this.chatScroll = 0;
                this.panelY = 184;
                break;
            }
            case -21: {
                this.openPopupMenu((byte)2);
                break;
            }
            case -22: {
                this.openChatInput();
                break;
            }
        }
    }

    /**
     * The left soft key leaves: a quit request in a match, the lobby directly otherwise. The right
     * soft key continues only with a rounded score of 0 or more. In a match it sends CQ-CONT
     * before resetTurn returns to the wait screen.
     */
    private void handleContinueKey(final int n) {
        switch (n) {
            case -21: {
                if (!this.singlePlayer) {
                    this.doNetAction(2);
                    break;
                }
                this.goToLobby((byte)0);
                break;
            }
            case -22: {
                if (players[myIndex].getRoundedScore() >= 0) {
                    if (!this.singlePlayer) {
                        this.doNetAction(1);
                    }
                    this.resetTurn();
                    break;
                }
                break;
            }
        }
    }

    /**
     * On failure soundPlayer stays null and playSound skips it.
     */
    private void createSoundPlayer() {
        try {
            this.soundPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/gamecq/ws.mid"), "audio/midi");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts the MIDI only when sound is on, a player exists and it is not already playing.
     */
    private void playSound() {
        if (!this.soundOn) {
            return;
        }
        try {
            if (this.soundPlayer != null && this.soundPlayer.getState() != Player.STARTED) {
                this.soundPlayer.start();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final String getGameCode() {
        return "CQ";
    }

    /**
     * Queues a raw server record. The loop thread reads it later in processMessages, one head
     * record per tick, and startGame first discards anything before the begin field.
     */
    public final void onServerData(final String s) {
        pendingMessages.addElement(s);
        debugLog(new StringBuffer("setDLRe..............").append(pendingMessages.size()).append("=").append(s).toString());
    }

    // Keeps the fields after the first consumed ones as the head message, or drops the head message if nothing is left
    private void requeueMessages(final String[] fields, final int consumed) {
        // With fields = ["CQ-BETDONE", "X", "Y", ""] and consumed = 1, the new head becomes "X|Y|". With
        // consumed = 3 or more, nothing is left and the head message is simply dropped.
        if (consumed + 1 < fields.length) {
            final StringBuffer sb = new StringBuffer();
            // The last field, the text after the final '|', is not copied. For a record that ends
            // in '|' it is empty.
            for (int i = consumed; i < fields.length - 1; ++i) {
                sb.append(new StringBuffer(String.valueOf(fields[i])).append('|').toString());
            }
            if (pendingMessages.size() > 0) {
                pendingMessages.removeElementAt(0);
            }
            pendingMessages.insertElementAt(new String(sb.toString()), 0);
        }
        else if (pendingMessages.size() > 0) {
            pendingMessages.removeElementAt(0);
        }
    }

    /**
     * Parses the head record unless input is locked. Begin records go to handleBegin. Otherwise
     * the first field picks the action, and requeueMessages consumes the fields used, leaving the
     * rest as the new head for the next tick. Parse errors propagate to pollMessages, which drops
     * the record.
     */
    private void processMessages() {
        if (inputLocked) {
            return;
        }
        if (pendingMessages.size() == 0) {
            return;
        }
        debugLog(new StringBuffer("dlreStr====").append((String) pendingMessages.elementAt(0)).toString());
        final String[] splitString;
        if (!this.handleBegin(splitString = splitString((String) pendingMessages.elementAt(0), '|'))) {
            // The bet is settled: this client records it as its own, and choosing screen 1 starts
            // under a countdown.
            if (splitString[0].equals("CQ-BETDONE")) {
                this.screen = 1;
                players[myIndex].bet = bet;
                this.armCountdown();
                this.requeueMessages(splitString, 1);
            }
            else if (splitString[0].equals("CQ-MISS")) {
                final String[] para;
                // CQ-MISS carries win rates in its third field and ends the match with a quit
                // request. Four fields are consumed.
                if ((para = splitString(splitString[2], ' '))[0].equals("CQ-PARA")) {
                    final String[] rates = splitString(para[1], ',');
                    // Win-rate fields 0 and 1 belong to seat 0, and fields 4 and 5 to seat 1.
                    // Fields 2 and 3 are not read.
                    players[0].winRate = winRate(Integer.parseInt(rates[0]), Integer.parseInt(rates[1]));
                    players[1].winRate = winRate(Integer.parseInt(rates[4]), Integer.parseInt(rates[5]));
                }
                this.doNetAction(2);
                this.requeueMessages(splitString, 4);
            }
            else {
                final String[] head;
                // A bet offer: its amount fills bet, and the dialog moves to subState 2 to answer
                // it, with the countdown stopped.
                if ((head = splitString(splitString[0], ' '))[0].equals("CQ-YOUBET")) {
                    this.bet = Integer.parseInt(head[1]);
                    this.subState = 2;
                    this.clearCountdown();
                    this.requeueMessages(splitString, 1);
                }
                else if (head[0].equals("CQ-PARA")) {
                    final String[] rates = splitString(head[1], ',');
                    players[0].winRate = winRate(Integer.parseInt(rates[0]), Integer.parseInt(rates[1]));
                    players[1].winRate = winRate(Integer.parseInt(rates[4]), Integer.parseInt(rates[5]));
                    this.requeueMessages(splitString, 2);
                }
                else if (head[0].equals("CQ-HIM")) {
                    // The opponent's gesture arrives with this record and its reveal starts at
                    // once. roundPending lets onCountdownEnd on screen 2 reveal, rather than quit, if
                    // the countdown expires.
                    players[1 - myIndex].gesture = Integer.parseInt(head[1]);
                    this.opponentPending = false;
                    this.opponentRevealDelay = 10;
                    // After a win or loss the record carries CQ-SCORE at [2] and CQ-PARA at [3],
                    // so four fields are consumed. A draw consumes only two, and any other result
                    // only the CQ-HIM field.
                    if (splitString[1].equals("CQ-YOUWIN")) {
                        final String[] score;
                        if ((score = splitString(splitString[2], ' '))[0].equals("CQ-SCORE")) {
                            final String[] scores = splitString(score[1], ',');
                            players[0].setScore(scores[0]);
                            players[1].setScore(scores[1]);
                        }
                        final String[] para;
                        if ((para = splitString(splitString[3], ' '))[0].equals("CQ-PARA")) {
                            final String[] rates = splitString(para[1], ',');
                            players[0].winRate = winRate(Integer.parseInt(rates[0]), Integer.parseInt(rates[1]));
                            players[1].winRate = winRate(Integer.parseInt(rates[4]), Integer.parseInt(rates[5]));
                        }
                        // This client's score text is copied to the shared settings after each
                        // decided round.
                        getSettings().score = players[myIndex].scoreText;
                        this.requeueMessages(splitString, 4);
                    }
                    else if (splitString[1].equals("CQ-YOULOSE")) {
                        final String[] score;
                        if ((score = splitString(splitString[2], ' '))[0].equals("CQ-SCORE")) {
                            final String[] scores = splitString(score[1], ',');
                            players[0].setScore(scores[0]);
                            players[1].setScore(scores[1]);
                        }
                        final String[] para;
                        if ((para = splitString(splitString[3], ' '))[0].equals("CQ-PARA")) {
                            final String[] rates = splitString(para[1], ',');
                            players[0].winRate = winRate(Integer.parseInt(rates[0]), Integer.parseInt(rates[1]));
                            players[1].winRate = winRate(Integer.parseInt(rates[4]), Integer.parseInt(rates[5]));
                        }
                        getSettings().score = players[myIndex].scoreText;
                        this.requeueMessages(splitString, 4);
                    }
                    else if (splitString[1].equals("CQ-DEUCE")) {
                        this.requeueMessages(splitString, 2);
                    }
                    else {
                        this.requeueMessages(splitString, 1);
                    }
                    this.roundPending = true;
                    debugLog(new StringBuffer("出拳完毕=").append(this.screen).append(".").toString());
                }
                else {
                    // A field of another kind is dropped, so the fields after it are still read.
                    this.requeueMessages(splitString, 1);
                }
            }
        }
    }

    /**
     * Returns false when the head is not a begin record. Otherwise it fills both seats from the
     * space-separated begin field: id, name, avatar, a gender flag where '1' picks the first text,
     * and region, in fields 1..5 for seat 0 and 6..10 for seat 1. It then picks myIndex by
     * matching seat 0's id to the user id, reads scores and win rates, and opens bet screen 9 with
     * a countdown.
     */
    private boolean handleBegin(final String[] array) {
        final String[] splitString;
        if ((splitString = splitString(array[0], ' '))[0].equals("CQ-BEGIN")) {
            // A complete begin record needs the player fields, score and win-rate fields, each
            // ended by '|'; the bet field may follow.
            if (array.length < 4) {
                // An incomplete begin record is joined with the next queued message
                if (pendingMessages.size() >= 2) {
                    final String s = new String(new StringBuffer(String.valueOf((String) pendingMessages.elementAt(0))).append((String) pendingMessages.elementAt(1)).toString());
                    pendingMessages.removeElementAt(0);
                    pendingMessages.removeElementAt(0);
                    pendingMessages.insertElementAt(s, 0);
                }
                return true;
            }
            // A new begin record clears any wait notice or confirm popup.
            if (popupState != -1) {
                popupState = -1;
            }
            players[0].playerId = splitString[1];
            players[0].playerName = splitString[2];
            players[0].avatarId = Integer.parseInt(splitString[3]);
            players[0].gender = (splitString[4].equals("1") ? "\u5973" : "\u7537");
            players[0].region = splitString[5];
            players[1].playerId = splitString[6];
            players[1].playerName = splitString[7];
            players[1].avatarId = Integer.parseInt(splitString[8]);
            players[1].gender = (splitString[9].equals("1") ? "\u5973" : "\u7537");
            players[1].region = splitString[10];
            if (!this.beginReceived) {
                if (players[0].playerId.equals(getSettings().userId)) {
                    this.myIndex = 0;
                }
                else {
                    this.myIndex = 1;
                }
            }
            this.beginReceived = true;
            final String[] score;
            if ((score = splitString(array[1], ' '))[0].equals("CQ-SCORE")) {
                final String[] scores = splitString(score[1], ',');
                players[0].setScore(scores[0]);
                players[1].setScore(scores[1]);
            }
            final String[] para;
            if ((para = splitString(array[2], ' '))[0].equals("CQ-PARA")) {
                final String[] rates = splitString(para[1], ',');
                players[0].winRate = winRate(Integer.parseInt(rates[0]), Integer.parseInt(rates[1]));
                players[1].winRate = winRate(Integer.parseInt(rates[4]), Integer.parseInt(rates[5]));
            }
            final String[] youBet;
            // CQ-YOUBET 0 means this client types the bet (subState 0), and all four fields are
            // consumed. A nonzero amount keeps the CQ-YOUBET field queued as the next head. The
            // dialog shows subState 1 for one tick, then subState 2 with that amount once
            // processMessages reads the field.
            if ((youBet = splitString(array[3], ' '))[0].equals("CQ-YOUBET")) {
                if (Integer.parseInt(youBet[1]) == 0) {
                    this.subState = 0;
                    this.screen =9;
                    this.armCountdown();
                    this.requeueMessages(array, 4);
                }
                else {
                    this.subState = 1;
                    this.screen =9;
                    this.armCountdown();
                    this.requeueMessages(array, 3);
                }
            }
            else {
                // Without a bet field, the client waits for the other side's bet, and the fourth
                // field is left as the next head.
                this.subState = 1;
                this.screen =9;
                this.armCountdown();
                this.requeueMessages(array, 3);
            }
            // Each begin record counts as a new round for the round label.
            ++this.roundNumber;
            return true;
        }
        return false;
    }

    /**
     * Percentage of wins in wins + losses, truncated. For 7 and 3 this is 70; for 2 and 1 it is 66.
     * No losses gives 100 even when wins is also 0.
     */
    private static int winRate(final int wins, final int losses) {
        if (losses == 0) {
            return 100;
        }
        if (wins == 0) {
            return 0;
        }
        return wins * 100 / (wins + losses);
    }

    /**
     * Splits on c, skipping empty pieces before or between separators, but it always appends the
     * text after the last one, even when empty: 'a||b|' gives 'a', 'b', ''. requeueMessages and
     * startGame leave that trailing element out of their field counts.
     */
    public static String[] splitString(final String s, final char c) {
        final Vector<String> vector = new Vector<String>();
        int n = 0;
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) == c) {
                if (n < i) {
                    vector.addElement(s.substring(n, i));
                }
                n = i + 1;
            }
        }
        vector.addElement(s.substring(n, s.length()));
        final String[] array = new String[vector.size()];
        for (int j = 0; j < array.length; ++j) {
            array[j] = vector.elementAt(j);
        }
        return array;
    }

    public final String getHelpText() {
        return "\u731c\u62f3\u6e38\u620f\u6307\u5357\u64cd\u4f5c\uff1a\u3010\u2190\u3011\u3010\u2192\u3011\u7528\u6765\u9009\u62e9\u201c\u77f3\u5934\u3001\u526a\u5200\u3001\u5e03\u201d\u4e4b\u4e2d\u7684\u4e00\u4e2a\uff0c\u3010\u786e\u5b9a\u3011\u952e\u786e\u5b9a\u8981\u9009\u62e9\u7684\u5bf9\u8c61\u3002\u538b\u5206\u89c4\u5219\uff1a\u7531\u7b2c\u4e00\u4e2a\u5750\u4e0b\u7684\u73a9\u5bb6\u5f00\u59cb\u538b\u5206\uff0c\u5f53\u4ed6\u538b\u7684\u5206\u503c\u4f60\u540c\u610f\u7684\u8bdd\u6e38\u620f\u5f00\u59cb\u73a9\u5bb6\u9009\u62e9\u8981\u51fa\u4ec0\u4e48\uff1b\u5982\u679c\u5bf9\u65b9\u538b\u7684\u5206\u503c\u4f60\u4e0d\u540c\u610f\u53ef\u4ee5\u9009\u62e9\u4f60\u6765\u538b\u5206\uff0c\u5f53\u5bf9\u65b9\u540c\u610f\u540e\u6e38\u620f\u5f00\u59cb\u3002\u5907\u6ce8\uff1a\u731c\u62f3\u76f4\u63a5\u4f7f\u7528\u6e38\u620f\u603b\u79ef\u5206\u538b\u5206\u6ca1\u6709\u79ef\u5206\u5219\u4e0d\u80fd\u8fdb\u5165\u8be5\u6e38\u620f\u3002\u73a9\u5bb6\u4f7f\u7528\u53f3\u8f6f\u952e\u53ef\u4ee5\u8fdb\u884c\u804a\u5929\uff0c\u6570\u5b57\u952e0\u53ef\u4ee5\u6253\u5f00\u6216\u5173\u95ed\u804a\u5929\u8bb0\u5f55\u67e5\u770b\u804a\u5929\u4fe1\u606f\u3002";
    }

    public static GameController getController() {
        return RockPaperScissorsGame.controller;
    }

    /**
     * Static accessors that the request threads in doNetAction use to reach this instance's
     * private state.
     */
    public static PlayerState[] getPlayers(final RockPaperScissorsGame rockPaperScissorsGame) {
        return rockPaperScissorsGame.players;
    }

    public static byte getMyIndex(final RockPaperScissorsGame rockPaperScissorsGame) {
        return rockPaperScissorsGame.myIndex;
    }

    public static void setPopupState(final RockPaperScissorsGame rockPaperScissorsGame, final byte popupState) {
        rockPaperScissorsGame.popupState = popupState;
    }

    public static int getBet(final RockPaperScissorsGame rockPaperScissorsGame) {
        return rockPaperScissorsGame.bet;
    }

    public static void setSubState(final RockPaperScissorsGame rockPaperScissorsGame, final int subState) {
        rockPaperScissorsGame.subState = subState;
    }

    public static void setBetError(final RockPaperScissorsGame rockPaperScissorsGame, final byte betError) {
        rockPaperScissorsGame.betError = betError;
    }

    public static boolean isStandPending(final RockPaperScissorsGame rockPaperScissorsGame) {
        return rockPaperScissorsGame.standPending;
    }

    public static void setStandPending(final RockPaperScissorsGame rockPaperScissorsGame, final boolean standPending) {
        rockPaperScissorsGame.standPending = standPending;
    }

    public static boolean isSinglePlayer(final RockPaperScissorsGame rockPaperScissorsGame) {
        return rockPaperScissorsGame.singlePlayer;
    }

    public static StringBuffer getChatBuffer(final RockPaperScissorsGame rockPaperScissorsGame) {
        return rockPaperScissorsGame.chatBuffer;
    }

    static {
        // Runs before any constructor, so the font metrics the constructor divides by are ready.
        // Frames start slow, at 1000 ms, until startGame.
        RockPaperScissorsGame.frameDelay = 1000L;
        RockPaperScissorsGame.debugEnabled = false;
        RockPaperScissorsGame.inputLocked = false;
        RockPaperScissorsGame.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        RockPaperScissorsGame.fontHeight = RockPaperScissorsGame.font.getHeight();
        RockPaperScissorsGame.cjkCharWidth = RockPaperScissorsGame.font.charWidth('\u5b57');
        RockPaperScissorsGame.updatesEnabled = true;
    }

    /**
     * Per-seat state, where players[myIndex] is this client. The score is kept both as the
     * server's text and as parsed whole and fraction parts.
     */
    private final class PlayerState {
        public int scoreWhole;
        public int scoreFraction;
        public String scoreText;
        public int bet;
        public int winRate;
        public int gesture;
        public int roundResult;
        public int avatarId;
        public String playerId;
        public String playerName;
        public String gender;
        public String region;
        public final RockPaperScissorsGame game;

        /**
         * Both seats start with this user's avatar and id from the settings until a begin record
         * overwrites them.
         */
        PlayerState() {
            this.game = RockPaperScissorsGame.this;
            this.scoreWhole = 0;
            this.scoreFraction = 0;
            this.scoreText = "0.0";
            this.playerId = "";
            this.playerName = "";
            this.gender = "\u5973";
            this.region = "";
            this.loadSettings();
        }

        // Whole score, rounded away from zero when there is a fractional part
        public final int getRoundedScore() {
            // '-3.5' gives -4 and '2.25' gives 3. '7.0' keeps 7, since its fraction is 0.
            if (this.scoreFraction > 0) {
                if (this.scoreText.startsWith("-")) {
                    return this.scoreWhole - 1;
                }
                return this.scoreWhole + 1;
            }
            else {
                return this.scoreWhole;
            }
        }

        /**
         * Parses a decimal text such as "-12.5" into scoreWhole = -12 and scoreFraction = 5.
         * Fraction digits are read as one integer, so "3.05" gives 5; only whether the fraction is
         * above zero is used by getRoundedScore.
         */
        public final void setScore(final String scoreText) {
            this.scoreText = scoreText;
            this.scoreWhole = 0;
            this.scoreFraction = 0;
            final int length = this.scoreText.length();
            boolean b = false;
            int i = 0;
            if (scoreText.substring(0, 1).equals("-")) {
                i = 1;
                b = true;
            }
            while (i < length) {
                if (this.scoreText.substring(i, i + 1).equals(".")) {
                    ++i;
                    break;
                }
                // A character that is not a digit makes parseInt throw. When called from
                // processMessages, that reaches pollMessages, which drops the record.
                this.scoreWhole = this.scoreWhole * 10 + Integer.parseInt(this.scoreText.substring(i, i + 1));
                ++i;
            }
            if (b) {
                this.scoreWhole = -this.scoreWhole;
            }
            while (i < length) {
                this.scoreFraction = this.scoreFraction * 10 + Integer.parseInt(this.scoreText.substring(i, i + 1));
                ++i;
            }
        }

        private void loadSettings() {
            // -1 marks that no gesture has been chosen and no round result exists yet.
            this.gesture = -1;
            this.roundResult = -1;
            this.bet = 0;
            this.avatarId = Integer.parseInt(RockPaperScissorsGame.getSettings().headId);
            this.playerId = RockPaperScissorsGame.getSettings().userId;
        }
    }
}
