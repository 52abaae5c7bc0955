/*
 * Tests the canvas's rules without its own thread. Each `frame` makes the same three reflective
 * calls that its loop makes, in the same order: `pollKeys`, `processServerMessages` and then
 * `paintScene`. Server records go in through `onServerData`, and outgoing requests are caught by a
 * controller that records them and answers SM- requests with SM-OK. `layout` sets up every test at
 * a two-player round with a quota of 2, the phone at seat 0 in the layout phase. The helpers
 * `walk`, `hold`, `throwDart` and `dodge` build the moves, each bounded in frames so that a stuck
 * state fails instead of hanging.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import stubserver.GameServer;

/**
 * Ambush's own rules, through AmbushGameCanvas's code: its frame (keys, server data, paint) is
 * stepped here, one call a frame, with a controller that answers every request with SM-OK.
 */
public class AmbushRulesTest
{
	private static GameServer server;

	private static Display display;

	private final List<String> sent = new CopyOnWriteArrayList<String>();

	private AmbushGameCanvas game;

	@BeforeClass
	public static void start() throws Exception
	{
		// The server and the phone are started once per class so that a current MIDlet exists, and
		// `Display.getDisplay` needs one.
		server = GameServer.start(0);
		Phone.start(server.port());
		// The display from the running MIDlet is handed to every canvas these tests construct.
		display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
	}

	@AfterClass
	public static void stop()
	{
		server.stop();
	}

	@Before
	public void layout()
	{
		// The phone's account must match the first name in SM-BEGIN so that the phone takes seat
		// 0.
		PlayerRegistry.current().account = "me";
		game = new AmbushGameCanvas(new GameController()
		{
			public String sendRequest(String request)
			{
				sent.add(request);
				// SM- commands get SM-OK and every other request gets OK, so no request ever
				// fails.
				return request.startsWith("c=SM-") ? "SM-OK" : "OK";
			}

			public void setWaiting(boolean waiting)
			{
			}

			public void onConnectionEvent(byte errorCode)
			{
			}
		}, display);
		game.stopRunning(); // its own thread ends; the test steps the frames
		game.startGame();
		// The SM-ARROW value sets the quota to 2, so two throws complete a layout.
		server("SM-PARA 0,0|SM-ARROW 2|SM-BEGIN me Me 1 0 0 bob Bob 2 1 0");
		frame();
		assertEquals(1, game.screenState);
		assertEquals(0, game.battleState);
		assertEquals("0", game.playerNames[51]);
	}

	@After
	public void end()
	{
		game.pause();
	}

	@Test
	public void theFigureWalksAroundTheBorder()
	{
		// clockwise from the top-left corner: the side each slot stands on, 5-8 the corners
		int[] keys = { Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT, Canvas.UP };
		int slot = 1;
		for (int side = 0; side < 4; side++)
		{
			// The sides alternate between 7 and 8 steps, for 30 slots in all, and `slot % 30 + 1`
			// wraps from 30 back to 1.
			for (int step = 0; step < (side % 2 == 0 ? 7 : 8); step++)
			{
				walk(keys[side]);
				slot = slot % 30 + 1;
				assertEquals(slot, game.playerSlot);
				// The four corners 1, 8, 16 and 23 take kinds 5 to 8, and the slots between them
				// take sides 1 to 4.
				int kind = slot == 1 ? 5 : slot == 8 ? 6 : slot == 16 ? 7 : slot == 23 ? 8 : slot < 8 ? 1 : slot < 16 ? 2 : slot < 23 ? 3 : 4;
				assertEquals("kind at slot " + slot, kind, game.attackKind);
			}
		}
		assertEquals(1, game.playerSlot);
		walk(Canvas.LEFT); // off the field: nothing happens
		walk(Canvas.UP);
		assertEquals(1, game.playerSlot);
		walk(Canvas.DOWN); // counter-clockwise
		assertEquals(30, game.playerSlot);
		assertEquals(4, game.attackKind);
	}

	@Test
	public void aimsAreStraightOrDiagonalInsideTheField()
	{
		// slot, side, key for aim 1, key for aim 2, whether aim 1 / aim 2 is refused
		Object[][] cases = { { 2, 1, Canvas.LEFT, Canvas.RIGHT, true, false }, { 7, 1, Canvas.LEFT, Canvas.RIGHT, false, true },
				{ 4, 1, Canvas.LEFT, Canvas.RIGHT, false, false }, { 22, 3, Canvas.LEFT, Canvas.RIGHT, true, false },
				{ 17, 3, Canvas.LEFT, Canvas.RIGHT, false, true }, { 9, 2, Canvas.UP, Canvas.DOWN, true, false },
				{ 15, 2, Canvas.UP, Canvas.DOWN, false, true }, { 30, 4, Canvas.UP, Canvas.DOWN, true, false },
				{ 24, 4, Canvas.UP, Canvas.DOWN, false, true }, { 1, 5, Canvas.LEFT, Canvas.DOWN, true, true } };
		for (Object[] c : cases)
		{
			// The slot and the kind are set directly instead of walked, so each case starts
			// straight in aiming.
			game.playerSlot = (byte) (int) (Integer) c[0];
			game.attackKind = (byte) (int) (Integer) c[1];
			// Key code -20 is the SELECT that `throwDart` also uses, and here it enters aiming.
			game.keyPressed(-20);
			frame();
			assertEquals(1, game.battleState);
			for (int aim = 1; aim <= 2; aim++)
			{
				hold((Integer) c[1 + aim]);
				// A refused aim leaves the direction at 0, the straight aim.
				assertEquals("aim " + aim + " at slot " + c[0], (Boolean) c[3 + aim] ? 0 : aim, game.aimDirection);
				if (game.aimDirection != 0)
					hold((Integer) c[4 - aim]); // the other key: back to straight
				assertEquals(0, game.aimDirection);
			}
			game.keyPressed(-22); // cancel
			frame();
			assertEquals(0, game.battleState);
		}
	}

	@Test
	public void dartsAreThrownUpToTheQuotaThenTheLayoutIsSent()
	{
		walk(Canvas.RIGHT);
		walk(Canvas.RIGHT); // slot 3
		// Aim 2 from slot 3 yields "1 46 0 2 3", and the first dart alone sends nothing.
		throwDart(Canvas.RIGHT);
		assertEquals(1, game.arrowCount);
		assertTrue(sent.isEmpty());
		throwDart(Canvas.LEFT);
		// The second dart fills the quota of 2, so both darts go out as one SM-ME.
		waitSent("c=SM-ME+1 46 0 2 3*1 46 0 1 3");
		assertEquals(11, game.screenState);
		assertEquals(2, game.lobbyState);
	}

	@Test
	public void theLayoutIsSentWhenTheTimeIsUp()
	{
		throwDart(Canvas.RIGHT); // slot 1, the corner: its one diagonal
		// With no second dart, only the layout timer running down can send the layout, within 600
		// frames.
		for (int i = 0; i < 600 && sent.isEmpty(); i++)
			frame();
		waitSent("c=SM-ME+5 4 0 0 1");
	}

	@Test
	public void aDartThatMeetsTheStandingFigureHitsIt()
	{
		dodge();
		// The dart stays in flight in state 4 for at most 200 frames.
		for (int i = 0; i < 200 && game.battleState == 4; i++)
			frame();
		assertEquals("the lose animation", 6, game.battleState);
		// A hit reports 0, the loss.
		waitSent("c=SM-WINLOSE+0");
	}

	@Test
	public void aFigureThatStepsAsideSurvives()
	{
		dodge();
		// Six frames of LEFT at 5 pixels each move the figure from 78 to 48, off the dart's path.
		for (int i = 0; i < 6; i++)
			hold(Canvas.LEFT);
		assertEquals(48, game.dodgeX);
		for (int i = 0; i < 200 && game.battleState == 4; i++)
			frame();
		assertEquals("the win animation", 5, game.battleState);
		// Surviving the dodge reports 1, the win.
		waitSent("c=SM-WINLOSE+1");
	}

	@Test
	public void helpShowsItsLastLineAndTheKeyIsTheDigitZero()
	{
		assertTrue(game.getHelpText().endsWith("数字键0可以打开和关闭聊天记录窗口。"));
		// Key code -21 opens the menu, whose first entry, the help, the -20 then selects.
		game.keyPressed(-21);
		frame();
		game.keyPressed(-20);
		frame();
		assertEquals(9, game.battleState);
		String help = game.chatLines.toString();
		assertTrue(help, help.endsWith("关闭聊天记录窗口。]"));
	}

	@Test
	public void theEmptyChatHistorySaysSo()
	{
		// Key code 48 is the digit '0'.
		game.keyPressed(48);
		frame();
		assertEquals(10, game.battleState);
		assertEquals("您当前没有保存的聊天信息!", game.chatLines.toString().replaceAll("[\\[\\], ]", ""));
	}

	/** Bob's one dart from slot 9 down-left crosses the middle of the field, where the figure stands. */
	private void dodge()
	{
		// Seat 0's SM-HIM is empty, so only bob's dart from slot 9 flies at the phone.
		server("SM-HIM 0 |SM-HIM 1 2 153 21 2 9|SM-SETTLED");
		frame();
		assertEquals(4, game.battleState);
		// The figure starts the dodge at 78,91, the point that both dodge tests step from.
		assertEquals(78, game.dodgeX);
		assertEquals(91, game.dodgeY);
		// No result may be sent before the dart has finished its flight.
		assertFalse(sent.toString().contains("WINLOSE"));
	}

	private void throwDart(int aimKey)
	{
		game.keyPressed(-20);
		frame();
		hold(aimKey);
		// The second SELECT throws, and state 3 lasts for the dart's flight.
		game.keyPressed(-20);
		frame();
		assertEquals(3, game.battleState);
		for (int i = 0; i < 50 && game.battleState == 3; i++)
			frame();
		assertEquals(0, game.battleState);
	}

	private void walk(int action)
	{
		hold(action);
		// State 2 lasts while the figure moves between slots, and it must end within 20 frames.
		for (int i = 0; i < 20 && game.battleState == 2; i++)
			frame();
		assertEquals(0, game.battleState);
	}

	/** The key is down during one frame. */
	private void hold(int action)
	{
		// The canvas reads direction keys through `getKeyStates`, so the press is recorded in the
		// emulator's game key state instead of being sent to `keyPressed`.
		MIDletBridge.getGameCanvasKeyAccess(game).recordKeyPressed(game, action);
		frame();
		MIDletBridge.getGameCanvasKeyAccess(game).recordKeyReleased(game, action);
		// `getKeyStates` clears the keys latched since its last call; without this, the released
		// key would still count in the next frame.
		game.getKeyStates();
	}

	private void server(String data)
	{
		game.onServerData(data);
	}

	/** One pass of the game's frame loop (run()). */
	private void frame()
	{
		call("pollKeys");
		call("processServerMessages");
		try
		{
			// `paintScene` is private and takes the canvas's own `Graphics`, so it is reached by
			// reflection.
			Method paint = AmbushGameCanvas.class.getDeclaredMethod("paintScene", javax.microedition.lcdui.Graphics.class);
			paint.setAccessible(true);
			paint.invoke(game, game.canvasGraphics);
		}
		catch (ReflectiveOperationException e)
		{
			// Reflection errors become assertion failures so that the test fails with their cause.
			throw new AssertionError(e);
		}
	}

	private void call(String name)
	{
		try
		{
			Method m = AmbushGameCanvas.class.getDeclaredMethod(name);
			m.setAccessible(true);
			m.invoke(game);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	private void waitSent(String request)
	{
		// The loop allows up to 300 frames, 5 ms apart, before failing with every request sent so
		// far.
		for (int i = 0; i < 300 && !sent.contains(request); i++)
		{
			frame();
			Phone.sleep(5);
		}
		assertTrue(sent + " has " + request, sent.contains(request));
	}
}
