/*
 * Builds a bluff table for one test: a server, the phone logged into the CN room, and n bots
 * seated with it. The running BluffDiceCanvas is kept for field reads through Phone.get. Bot
 * messages are pulled in by poll and stored in one list per bot. await and gets scan that list
 * from a per-bot cursor, so each message is taken once and in order. close stops the server and
 * belongs in the test's finally block.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import stubserver.GameServer;

/**
 * A CN table on the stand-in server: the phone (seat 0, the owner) and bots in the next seats,
 * started from the phone's player grid. Reads the phone's game and what each bot's poll got.
 */
final class CnTable
{
	final GameServer server;

	final Phone phone;

	final Bot me;

	final Bot[] bots;

	/**
	 * Set by every sitAndStart to the canvas then on screen; get and player read from it.
	 */
	BluffDiceCanvas game;

	/** Each bot's game messages (a record split at '|') and chat lines ("T text"), and how far the test has read. */
	private final List<List<String>> got = new ArrayList<List<String>>();

	/**
	 * Per-bot index into got of the first message await has not yet taken; gets reads from it
	 * without moving it.
	 */
	private final int[] read;

	private CnTable(GameServer server, Phone phone, Bot me, Bot[] bots)
	{
		this.server = server;
		this.phone = phone;
		this.me = me;
		this.bots = bots;
		// Every cursor starts at zero, and got gets one empty list per bot, so index i matches
		// bots[i].
		read = new int[bots.length];
		for (int i = 0; i < bots.length; i++)
			got.add(new ArrayList<String>());
	}

	/** The phone and n bots at table 0 of the first CN room, the game started by the phone. */
	static CnTable open(int n) throws Exception
	{
		GameServer server = GameServer.start(0);
		int port = server.port();
		Bot me = Bot.register(port, "me", "pass1");
		Phone p = Phone.start(port);
		Steps.login(p, me.account, "pass1", true);
		Steps.pickGame(p, "CN");
		Steps.enterRoom(p, 0);
		Bot[] bots = new Bot[n];
		for (int i = 0; i < n; i++)
			bots[i] = Bot.register(port, "bot" + (i + 1), "pass1");
		CnTable t = new CnTable(server, p, me, bots);
		t.sitAndStart(0, true);
		return t;
	}

	/** The phone sits at that table (again), the bots too (logging in the first time), and the phone starts. */
	void sitAndStart(int table, boolean login)
	{
		Steps.sit(phone, table);
		// The grid must show the phone alone before the bots sit and bots.length + 1 players
		// after, so FIRE comes only once every seat is taken.
		Steps.grid(phone, 1);
		for (Bot b : bots)
		{
			// Only the first sit goes through Bot.sit, which also logs the bot in. Later sits send
			// SIT for the given table, and Bot.check tests the reply.
			if (login)
				b.sit("CN", 0, table);
			else
				Bot.check(b.send("c=SIT+" + table));
		}
		Steps.grid(phone, bots.length + 1);
		phone.key(phone.FIRE);
		// The screen() >= 0 check waits until the canvas has set its screen, so game is assigned a
		// running canvas.
		Phone.waitFor("the game", () -> Phone.current() instanceof BluffDiceCanvas && screen() >= 0);
		game = (BluffDiceCanvas) Phone.current();
	}

	void close()
	{
		server.stop();
	}

	int screen()
	{
		// Prefers the current display when it is the canvas. While sitAndStart waits, game still
		// holds the previous table's canvas or nothing. After the phone leaves, the last stored
		// game is read instead.
		return ((Byte) Phone.get(Phone.current() instanceof BluffDiceCanvas ? Phone.current() : game, "screen"))
				.intValue();
	}

	void waitScreen(int s)
	{
		Phone.waitFor("the game's screen " + s, () -> screen() == s);
	}

	Object get(String field)
	{
		return Phone.get(game, field);
	}

	PlayerState player(int i)
	{
		return ((PlayerState[]) get("players"))[i];
	}

	/** The phone is back in the hall, at the room's tables. */
	void waitHall()
	{
		phone.waitState(108);
	}

	String send(int bot, String c)
	{
		return bots[bot].send("c=" + c);
	}

	/** The next message of that bot starting with prefix (polling up to 20 s); the test reads on from it. */
	String await(int bot, String prefix)
	{
		// The deadline is 20 s from the call. Each pass scans only unread messages, then polls the
		// server again.
		long end = System.currentTimeMillis() + 20000;
		List<String> g = got.get(bot);
		while (true)
		{
			for (int i = read[bot]; i < g.size(); i++)
				if (g.get(i).startsWith(prefix))
				{
					// Moving the cursor past the match skips any earlier unmatched messages for
					// good; no later await sees them.
					read[bot] = i + 1;
					return g.get(i);
				}
			// On timeout, the error lists the unread messages to show what arrived instead.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("bot " + bot + " got no " + prefix + " in " + g.subList(read[bot], g.size()));
			poll(bot);
			Phone.sleep(100);
		}
	}

	/** After ms, whether the bot got a message with this prefix that the test has not read. */
	boolean gets(int bot, String prefix, long ms)
	{
		// Sleeps first so messages sent in that window can arrive, then polls once. The cursor is
		// not moved, so a later await can still take the match.
		Phone.sleep(ms);
		poll(bot);
		List<String> g = got.get(bot);
		for (int i = read[bot]; i < g.size(); i++)
			if (g.get(i).startsWith(prefix))
				return true;
		return false;
	}

	private void poll(int bot)
	{
		for (String line : bots[bot].poll())
		{
			// A game line carries several records after "G ". They are split on '|', and empty
			// pieces are dropped. Chat lines are kept whole with their "T " prefix. Other lines
			// are ignored.
			if (line.startsWith("G "))
			{
				for (String m : line.substring(2).split("\\|"))
					if (m.length() > 0)
						got.get(bot).add(m);
			}
			else if (line.startsWith("T "))
				got.get(bot).add(line);
		}
	}

	/** The numbers of a message's comma list (CN-PARA, CN-SHOW, CN-WINLOSE). */
	static int[] numbers(String message)
	{
		// Parses everything after the first space; for example "CN-SHOW 3,1,6" gives [3, 1, 6].
		// Without a space, indexOf gives -1, so the whole message is parsed. Any non-numeric field
		// throws NumberFormatException.
		String[] f = message.substring(message.indexOf(' ') + 1).split(",");
		int[] n = new int[f.length];
		for (int i = 0; i < f.length; i++)
			n[i] = Integer.parseInt(f[i]);
		return n;
	}
}
