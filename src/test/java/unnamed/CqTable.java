/*
 * Sets up one rock-paper-scissors table per test: a server, the phone logged in as "me" in the CQ
 * room, and a bot opponent. Its helpers drive a bet, a pick or a whole round. They press keys on
 * the phone and wait on the game's fields read through Phone.get. The bot's side is checked by
 * awaiting records and by requiring CQ-OK replies. game is replaced on each sitAndStart.
 */
package unnamed;

import java.util.function.BooleanSupplier;

import stubserver.GameServer;

/**
 * A CQ table on the stand-in server: the phone (seat 0, the owner, who bets first) and a bot in
 * seat 1, started from the phone's player grid. Reads the phone's game and the bot's records.
 */
final class CqTable
{
	final GameServer server;

	final Phone phone;

	final Bot me, bot;

	RockPaperScissorsGame game;

	private CqTable(GameServer server, Phone phone, Bot me, Bot bot)
	{
		this.server = server;
		this.phone = phone;
		this.me = me;
		this.bot = bot;
	}

	/** The phone and a bot at the CQ table 0 of room 0, the game started by the phone. */
	static CqTable open() throws Exception
	{
		GameServer server = GameServer.start(0);
		int port = server.port();
		Bot me = Bot.register(port, "me", "pass1");
		Phone p = Phone.start(port);
		Steps.login(p, me.account, "pass1", true);
		Steps.pickGame(p, "CQ");
		Steps.enterRoom(p, 0);
		CqTable t = new CqTable(server, p, me, Bot.register(port, "bot", "pass1"));
		t.sitAndStart(0);
		return t;
	}

	/**
	 * The phone sits at that table of room 0, the bot too, and the phone starts: the phone's bet
	 * screen. (Back from a game the hall's list may still show the last table playing: take another.)
	 */
	void sitAndStart(int table)
	{
		Steps.sit(phone, table);
		Steps.grid(phone, 1);
		// Only table 0 uses Bot.sit. Other tables send SIT directly, since by then the bot is
		// already logged in.
		if (table == 0)
			bot.sit("CQ", 0, 0);
		else
			Bot.check(bot.send("c=SIT+" + table));
		Steps.grid(phone, 2);
		phone.key(phone.FIRE);
		Phone.waitFor("the game", () -> Phone.current() instanceof RockPaperScissorsGame);
		game = (RockPaperScissorsGame) Phone.current();
		// Screen 9 and the bot's CQ-BEGIN must both be seen, so callers start on the bet screen
		// with the round begun on both sides.
		waitScreen(9);
		bot.await("G CQ-BEGIN");
	}

	void close()
	{
		server.stop();
	}

	Object get(String field)
	{
		return Phone.get(game, field);
	}

	int screen()
	{
		return ((Byte) get("screen")).intValue();
	}

	int subState()
	{
		return (Integer) get("subState");
	}

	void waitScreen(int s)
	{
		// The description includes the screen at the time of the call, to show where a timeout
		// started.
		Phone.waitFor("the game's screen " + s + " (now " + screen() + ")", () -> screen() == s);
	}

	/** A field of the game's player i (seat order). */
	Object player(int i, String field)
	{
		// The players field is read as a plain Object array, and each element's field is then read
		// by name.
		return Phone.get(((Object[]) get("players"))[i], field);
	}

	/** Presses a key, then waits until the game has taken it. */
	void key(int code, String what, BooleanSupplier done)
	{
		phone.key(code);
		Phone.waitFor(what, done);
	}

	/** Types an amount on the bet screen and confirms it. */
	void offer(int amount)
	{
		// Each digit waits until bet differs from its value before the key; for 30 that is '3'
		// then '0'. A '0' typed while bet is still 0 changes nothing, so that case also counts as
		// taken.
		for (char c : Integer.toString(amount).toCharArray())
		{
			int before = (Integer) get("bet");
			key(c, "the digit " + c, () -> (Integer) get("bet") != before || c == '0' && before == 0);
		}
		// The left soft key sends the offer without waiting; callers then wait on the bot or on
		// the game.
		phone.key(Phone.LEFT_SOFT);
	}

	/** The phone offers, the bot agrees: the pick screen. */
	void agree(int amount)
	{
		offer(amount);
		bot.await("G CQ-YOUBET " + amount + "|");
		// The bot answers with the same amount, which settles the bet. ok fails the test on any
		// reply other than CQ-OK|.
		ok(bot.send("c=CQ-BET+" + amount));
		waitScreen(1);
	}

	/** Turns the hands (LEFT) until that one is in the centre, then shows it. */
	void pick(int hand)
	{
		// handOrder[1] is the centre hand. Each LEFT must change it and bring handsPhase back to 0
		// before the next press.
		while (((byte[]) get("handOrder"))[1] != hand)
		{
			byte before = ((byte[]) get("handOrder"))[1];
			key(phone.LEFT, "the hands turn", () -> ((byte[]) get("handOrder"))[1] != before && (Byte) get("handsPhase") == 0);
		}
		phone.key(phone.FIRE);
	}

	/** A round the phone wins (rock on scissors) for that bet: the continue prompt. */
	void round(int amount)
	{
		agree(amount);
		// The bot's hand 1 goes in before the phone picks 0, so the round settles as soon as the
		// phone shows its hand, and the bot then gets CQ-YOULOSE.
		botPick(1);
		pick(0);
		bot.await("G CQ-HIM 0|CQ-YOULOSE|");
		waitScreen(6);
	}

	/** The phone has left the game: the hall shows the room's tables. */
	void waitHall()
	{
		phone.waitState(108);
	}

	/** The bot's hand. */
	void botPick(int hand)
	{
		ok(bot.send("c=CQ-OUT+" + hand));
	}

	static void ok(String reply)
	{
		if (!reply.equals("CQ-OK|"))
			throw new AssertionError("reply " + reply);
	}
}
