/*
 * Sets up a started Ambush table on the server and drives the phone there. The constructor
 * registers and seats the phone first, then registers and seats each bot, and fires to start the
 * game. It hands back the running `AmbushGameCanvas` in its first layout phase. The helpers send
 * the canvas keys, wait on its public state, force the layout to end, and read the bots' polled
 * records in order.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;

import stubserver.GameServer;

/**
 * An Ambush (SM) table on the stand-in server: the phone sits first (seat 0, the owner), the bots
 * after it, and the phone starts the game. Ambush reads its direction keys with getKeyStates, so
 * they are pressed here through the emulator's game key state.
 */
final class AmbushTable
{
	static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;

	final GameServer server;

	final Phone phone;

	final Bot[] bots;

	AmbushGameCanvas game;

	/**
	 * For each bot, the index of the next unread line for `record`. It is kept apart from
	 * `Bot.await`'s own counter, so the two readers never skip each other's lines.
	 */
	private final Map<Bot, Integer> read = new HashMap<Bot, Integer>();

	private AmbushTable(int botCount) throws Exception
	{
		server = GameServer.start(0);
		int port = server.port();
		// The phone logs in with this registered account, so the phone is "me" at seat 0.
		Bot me = Bot.register(port, "me", "pass1");
		phone = Phone.start(port);
		Steps.login(phone, me.account, "pass1", true);
		Steps.pickGame(phone, "SM");
		Steps.enterRoom(phone, 0);
		Steps.sit(phone, 0);
		// `grid` is called again once every bot has sat, with the phone then expecting `botCount +
		// 1` seats.
		Steps.grid(phone, 1);
		bots = new Bot[botCount];
		for (int i = 0; i < botCount; i++)
			bots[i] = Bot.register(port, "bot" + (i + 1), "pass1").sit("SM", 0, 0);
		Steps.grid(phone, botCount + 1);
		phone.key(phone.FIRE);
		Phone.waitFor("the game", () -> Phone.current() instanceof AmbushGameCanvas);
		game = (AmbushGameCanvas) Phone.current();
		layout();
	}

	/** The phone and the bots at a started table, the phone in its first layout. */
	static AmbushTable open(int botCount) throws Exception
	{
		return new AmbushTable(botCount);
	}

	void stop()
	{
		server.stop();
	}

	/** Waits for the layout phase: the figure on the border. */
	void layout()
	{
		// `timer` above 500 is required as well as the layout states.
		until("the layout", () -> game.screenState == 1 && game.battleState == 0 && game.timer > 500);
	}

	/** Direction keys down together for the game's next frame. */
	void tap(int... actions)
	{
		// All the keys are pressed before any is released. The canvas latches presses until its
		// next `getKeyStates`, so they all count together in one frame.
		for (int a : actions)
			MIDletBridge.getGameCanvasKeyAccess(game).recordKeyPressed(game, a);
		for (int a : actions)
			MIDletBridge.getGameCanvasKeyAccess(game).recordKeyReleased(game, a);
		// The sleep gives the canvas's own thread time to run a frame.
		Phone.sleep(250);
	}

	/** A key through the canvas's keyPressed: the soft keys, select, '0'. */
	void key(int code)
	{
		phone.key(code);
	}

	void until(String what, BooleanSupplier condition)
	{
		Phone.waitFor(what, condition);
	}

	/** Ends the layout as its time running out does. */
	void timeUp()
	{
		until("the layout is sent", () -> {
			// `until` calls this on every poll, so the timer is clamped to 2 again until the
			// layout has been sent, whichever frame the canvas is on.
			if (game.screenState == 1 && game.battleState <= 3 && game.timer > 2)
				game.timer = 2;
			return game.screenState == 11 && game.lobbyState == 2;
		});
	}

	/** Every bot sends this request. */
	void bots(String request)
	{
		for (Bot b : bots)
			Bot.check(b.send(request).replace("SM-OK|", "OK|"));
	}

	/** The next game record for that bot that starts with prefix, skipping others. */
	String record(Bot b, String prefix)
	{
		long end = System.currentTimeMillis() + 20000;
		// The scan resumes after the last record returned for this bot, so repeated prefixes are
		// matched one at a time.
		int i = read.containsKey(b) ? read.get(b) : 0;
		while (System.currentTimeMillis() < end)
		{
			for (; i < b.lines.size(); i++)
			{
				String line = b.lines.get(i);
				// Game records arrive with a "G " prefix or without one, and the prefix is dropped
				// from the result.
				if (line.startsWith("G " + prefix) || line.startsWith(prefix))
				{
					read.put(b, i + 1);
					return line.startsWith("G ") ? line.substring(2) : line;
				}
			}
			b.poll();
			Phone.sleep(100);
		}
		throw new AssertionError("no " + prefix + " in " + b.lines);
	}
}
