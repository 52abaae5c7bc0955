/*
 * Stand-in game server (not the real one): the CQ table's game (rock-paper-scissors for two).
 *
 * A round, with A in seat 0 and B in seat 1 (every record ends with '|'; ids, names and scores
 * are by seat, whoever receives them):
 *   both:  CQ-BEGIN idA nameA headA sexA regionA idB nameB headB sexB regionB|CQ-SCORE sA,sB|CQ-PARA wA,lA,sA,sB,wB,lB|
 *          A's copy ends with CQ-YOUBET 0| (A bets first)
 *   CQ-BET n  an offer: CQ-YOUBET n| to the other; the other's CQ-BET with the same n agrees
 *             (CQ-BETDONE| to both), another amount is a counter-offer; CQ-NOT| when a side's
 *             points can't cover n
 *   CQ-OUT g  the hand (0 rock, 1 scissors, 2 paper; 0 beats 1, 1 beats 2, 2 beats 0); once both
 *             are in, each gets CQ-HIM <other's hand>| then CQ-YOUWIN| or CQ-YOULOSE| with
 *             CQ-SCORE and CQ-PARA, or CQ-DEUCE| (a draw: both pick again, same bet)
 *   CQ-CONT   from both: the next CQ-BEGIN
 *   CQ-QUIT, STAND or leaving the table: the other gets CQ-MISS|id|CQ-PARA ...|CQ-SCORE ...|
 * The winner takes the bet from the loser; a CQ player's points are the game credits.
 */
package stubserver;

import java.util.List;

/**
 * start() seats the table's first two players and begin() sends the opening records; bet() keeps
 * one offer until the other seat repeats it, out() holds hands until both are in, reveal() moves
 * the bet between the seats' CQ points, and cont() needs both seats before the next round. The
 * phase field gates each command; quit(), from STAND, CQ-QUIT or leave(), sets OVER with no way
 * back, so later bets, hands and continues get CQ-ERR. If start() finds fewer than two players,
 * seats stays null and those commands get CQ-ERR too.
 */
public final class CqGame implements TableGame
{
	static final String CHANNEL = "CQ";

	static final String OK = "CQ-OK|";

	static final String ERR = "CQ-ERR|";

	static final String NOT = "CQ-NOT|";

	private static final int BET = 0; // 压分

	private static final int PICK = 1; // 出拳

	private static final int RESULT = 2; // 等双方继续

	private static final int OVER = 3; // 有人离开

	private Account[] seats;

	private final boolean[] gone = new boolean[2];

	private final boolean[] cont = new boolean[2];

	private final int[] hands = { -1, -1 };

	private int phase = OVER;

	private int offerBy = -1; // 当前出价的座位

	private long offer;

	private long bet;

	public void start(Table table)
	{
		List<Account> players = table.players();
		if (players.size() < 2)
			return;
		seats = new Account[] { players.get(0), players.get(1) };
		begin(table);
	}

	public String request(Table table, Account player, String cmd, String[] args)
	{
		int me = seatOf(player);
		if ("STAND".equals(cmd))
		{
			quit(table, me);
			return "OK|";
		}
		if ("CQ-QUIT".equals(cmd))
		{
			quit(table, me);
			return OK;
		}
		if (me < 0 || phase == OVER)
			return ERR;
		if ("CQ-BET".equals(cmd))
			return bet(table, me, number(args));
		if ("CQ-OUT".equals(cmd))
			return out(table, me, number(args));
		if ("CQ-CONT".equals(cmd))
			return cont(table, me);
		return ERR;
	}

	public void leave(Table table, Account player)
	{
		quit(table, seatOf(player));
	}

	/** 0 beats 1, 1 beats 2, 2 beats 0: the winning seat, or -1 for a draw. */
	static int winner(int hand0, int hand1)
	{
		if (hand0 == hand1)
			return -1;
		return hand1 == (hand0 + 1) % 3 ? 0 : 1;
	}

	/** A number as the phone shows a score: plain decimal. */
	static String score(long points)
	{
		return Long.toString(points);
	}

	private static long number(String[] args)
	{
		try
		{
			return Long.parseLong(args[0].trim());
		}
		catch (Exception e)
		{
			return Long.MIN_VALUE;
		}
	}

	private int seatOf(Account player)
	{
		if (seats == null || player == null)
			return -1;
		for (int i = 0; i < 2; i++)
			if (seats[i] == player || seats[i].account.equals(player.account))
				return i;
		return -1;
	}

	private long points(int seat)
	{
		return seats[seat].points(CHANNEL);
	}

	private void begin(Table table)
	{
		phase = BET;
		offerBy = -1;
		bet = 0;
		hands[0] = hands[1] = -1;
		String players = "CQ-BEGIN " + who(seats[0]) + " " + who(seats[1]) + "|" + scores() + "|" + para() + "|";
		table.push(seats[0], players + "CQ-YOUBET 0|");
		table.push(seats[1], players);
	}

	private String bet(Table table, int me, long amount)
	{
		if (phase != BET || amount == Long.MIN_VALUE)
			return ERR;
		if (amount <= 0 || amount > points(0) || amount > points(1))
			return NOT;
		int him = 1 - me;
		if (offerBy == him && offer == amount)
		{
			bet = amount;
			offerBy = -1;
			phase = PICK;
			table.push(seats[0], "CQ-BETDONE|");
			table.push(seats[1], "CQ-BETDONE|");
			return OK;
		}
		offerBy = me;
		offer = amount;
		table.push(seats[him], "CQ-YOUBET " + amount + "|");
		return OK;
	}

	private String out(Table table, int me, long hand)
	{
		if (phase != PICK || hand < 0 || hand > 2 || hands[me] >= 0)
			return ERR;
		hands[me] = (int) hand;
		if (hands[1 - me] >= 0)
			reveal(table);
		return OK;
	}

	private void reveal(Table table)
	{
		int w = winner(hands[0], hands[1]);
		if (w < 0)
		{
			for (int s = 0; s < 2; s++)
				table.push(seats[s], "CQ-HIM " + hands[1 - s] + "|CQ-DEUCE|");
			hands[0] = hands[1] = -1;
			return;
		}
		seats[w].addPoints(CHANNEL, bet);
		seats[1 - w].addPoints(CHANNEL, -bet);
		seats[w].addResult(CHANNEL, true);
		seats[1 - w].addResult(CHANNEL, false);
		phase = RESULT;
		cont[0] = cont[1] = false;
		String tail = "|" + scores() + "|" + para() + "|";
		for (int s = 0; s < 2; s++)
			table.push(seats[s], "CQ-HIM " + hands[1 - s] + (s == w ? "|CQ-YOUWIN" : "|CQ-YOULOSE") + tail);
	}

	private String cont(Table table, int me)
	{
		if (phase != RESULT)
			return ERR;
		cont[me] = true;
		if (cont[1 - me])
			begin(table);
		return OK;
	}

	private void quit(Table table, int me)
	{
		if (me < 0 || gone[me])
			return;
		gone[me] = true;
		phase = OVER;
		if (!gone[1 - me])
			table.push(seats[1 - me], "CQ-MISS|" + Table.token(seats[me].account, "|") + "|" + para() + "|" + scores() + "|");
	}

	/** id name head sex region, as CQ-BEGIN lists each player. */
	private static String who(Account a)
	{
		int head;
		try
		{
			head = Integer.parseInt(a.headId.trim());
		}
		catch (Exception e)
		{
			head = 0;
		}
		return Table.token(a.account, "|") + " " + Table.token(a.nickname, "|") + " " + head + " " + ("1".equals(a.gender) ? "1" : "0") + " " + Table.token(a.region, "|");
	}

	private String scores()
	{
		return "CQ-SCORE " + score(points(0)) + "," + score(points(1));
	}

	/** Wins and losses by seat: the phone reads [0],[1] for seat 0 and [4],[5] for seat 1. */
	private String para()
	{
		return "CQ-PARA " + seats[0].wins(CHANNEL) + "," + seats[0].losses(CHANNEL) + "," + score(points(0)) + "," + score(points(1)) + "," + seats[1].wins(CHANNEL) + "," + seats[1].losses(CHANNEL);
	}
}
