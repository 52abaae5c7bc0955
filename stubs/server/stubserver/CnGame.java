/*
 * Stand-in game server (not the real one): the CN table's game (dice bluffing, 吹牛, for two to four).
 *
 * A round, players indexed in seat order (every record ends with '|'):
 *   all:   CN-BEGIN acc0 nick0 head0 sex0 region0 acc1 ...|CN-PARA points0,wins0,losses0,points1,...|
 *   each:  CN-DICE d d d d d|CN-TURN k|        (its own five dice, with the first bidder k)
 *   CN-OUT count face  the bidder k's bid, which must beat the last one (count x face); all get
 *                      CN-HIM k count face|
 *   CN-PASS / CN-CALL  the others' answers: when all of them believe, all get CN-TURN next|; the
 *                      first CN-CALL opens (so does the next bidder's, when the bid can't be raised):
 *                      all get CN-SHOW d,d,...(5 a player)|CN-WINLOSE r0,s0,r1,s1,...|
 *                      (r 0 not involved, 1 lost, 2 won; s the points won or lost, no sign)
 *   CN-NEXT            from every player: the next CN-BEGIN; the next player after the round's
 *                      first bidder bids first
 *   CN-QUIT, STAND or leaving the table: the others get CN-MISS k| (and quit in turn)
 * Ones are wild until a bid of the round names face 1. The caller wins when the bid was a bluff
 * (fewer dice show its face), otherwise the bidder wins; the winner gains count x face, the loser
 * loses as much (never below 0 points), the others are not involved. The points are the CN points.
 */
package stubserver;

import java.util.List;
import java.util.Random;

public final class CnGame implements TableGame
{
	static final String CHANNEL = "CN";

	static final String OK = "CN-OK|";

	static final String ERR = "CN-ERR|";

	private static final int BID = 0; // 等叫点的人出价

	private static final int ANSWER = 1; // 等其他人相信或开

	private static final int RESULT = 2; // 等所有人继续

	private static final int OVER = 3; // 有人离开

	private final Random random;

	private Account[] seats;

	private byte[][] dice;

	private boolean[] passed;

	private boolean[] next;

	private int phase = OVER;

	private int first; // 本局第一个叫的人

	private int turn; // 该叫的人

	private int bidder = -1; // 最后叫的人

	private int count = 1, face = 1; // 最后的叫: 个数, 点数

	private boolean onesWild;

	public CnGame()
	{
		this(new Random());
	}

	/** Dice from this source (tests deal their own). */
	CnGame(Random random)
	{
		this.random = random;
	}

	public void start(Table table)
	{
		List<Account> players = table.players();
		if (players.size() < 2)
			return;
		seats = players.subList(0, Math.min(4, players.size())).toArray(new Account[0]);
		first = 0;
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
		if ("CN-QUIT".equals(cmd))
		{
			quit(table, me);
			return OK;
		}
		if (me < 0 || phase == OVER)
			return ERR;
		if ("CN-OUT".equals(cmd))
			return out(table, me, number(args, 0), number(args, 1));
		if ("CN-PASS".equals(cmd))
		{
			// 晚到的回答 (已开牌, 或已回答过) 不算
			if (phase == ANSWER && me != bidder && !passed[me])
			{
				passed[me] = true;
				for (int i = 0; i < seats.length; i++)
					if (i != bidder && !passed[i])
						return OK;
				turn = (bidder + 1) % seats.length;
				phase = BID;
				all(table, "CN-TURN " + turn + "|");
			}
			return OK;
		}
		if ("CN-CALL".equals(cmd))
		{
			if (phase == ANSWER && me != bidder && !passed[me] || phase == BID && me == turn && bidder >= 0)
				settle(table, me);
			return OK;
		}
		if ("CN-NEXT".equals(cmd))
		{
			if (phase == RESULT)
			{
				next[me] = true;
				for (int i = 0; i < seats.length; i++)
					if (!next[i])
						return OK;
				first = (first + 1) % seats.length;
				begin(table);
			}
			return OK;
		}
		return ERR;
	}

	public void leave(Table table, Account player)
	{
		quit(table, seatOf(player));
	}

	/**
	 * The phone's own check (BluffDiceCanvas.handleBidKeys): count 2..5 a player, face 1..6, and
	 * count x face above the last bid's (1 x 1 before the round's first bid).
	 */
	static boolean raises(int players, int lastCount, int lastFace, int count, int face)
	{
		return count >= 2 && count <= players * 5 && face >= 1 && face <= 6 && count * face > lastCount * lastFace;
	}

	/** How many dice show the face; ones count too while they are wild (never twice for face 1). */
	static int matching(byte[][] dice, int face, boolean onesWild)
	{
		int n = 0;
		for (byte[] hand : dice)
			for (byte d : hand)
				if (d == face || onesWild && d == 1)
					n++;
		return n;
	}

	/** The bid was a bluff: fewer dice show its face than it named. */
	static boolean bluff(byte[][] dice, int count, int face, boolean onesWild)
	{
		return matching(dice, face, onesWild) < count;
	}

	/** What the loser gives up: the bid's value, but never more than the points it has. */
	static long loss(long points, long value)
	{
		return Math.max(0, Math.min(points, value));
	}

	private String out(Table table, int me, int c, int f)
	{
		if (phase != BID || me != turn || !raises(seats.length, count, face, c, f))
			return ERR;
		count = c;
		face = f;
		bidder = me;
		if (f == 1)
			onesWild = false;
		passed = new boolean[seats.length];
		phase = ANSWER;
		all(table, "CN-HIM " + me + " " + c + " " + f + "|");
		return OK;
	}

	private void begin(Table table)
	{
		int n = seats.length;
		dice = new byte[n][5];
		for (byte[] hand : dice)
			for (int j = 0; j < 5; j++)
				hand[j] = (byte) (1 + random.nextInt(6));
		passed = new boolean[n];
		next = new boolean[n];
		onesWild = true;
		bidder = -1;
		count = 1;
		face = 1;
		turn = first;
		phase = BID;
		StringBuffer begin = new StringBuffer("CN-BEGIN");
		StringBuffer para = new StringBuffer("CN-PARA ");
		for (int i = 0; i < n; i++)
		{
			Account a = seats[i];
			begin.append(' ').append(Table.token(a.account, "|,")).append(' ').append(Table.token(a.nickname, "|,")).append(' ')
					.append(digits(a.headId)).append(' ').append("1".equals(a.gender) ? "1" : "0").append(' ')
					.append(Table.token(a.region, "|,"));
			para.append(i == 0 ? "" : ",").append(Math.max(0, a.points(CHANNEL))).append(',')
					.append(a.wins(CHANNEL)).append(',').append(a.losses(CHANNEL));
		}
		all(table, begin + "|" + para + "|");
		for (int i = 0; i < n; i++)
		{
			StringBuffer b = new StringBuffer("CN-DICE");
			for (int j = 0; j < 5; j++)
				b.append(' ').append(dice[i][j]);
			table.push(seats[i], b + "|CN-TURN " + turn + "|");
		}
	}

	/** Someone opened the last bid: every hand shown, then each player's result. */
	private void settle(Table table, int caller)
	{
		boolean bluffed = bluff(dice, count, face, onesWild);
		int winner = bluffed ? caller : bidder;
		int loser = bluffed ? bidder : caller;
		long value = (long) count * face;
		long lost = loss(seats[loser].points(CHANNEL), value);
		seats[winner].addPoints(CHANNEL, value);
		seats[loser].addPoints(CHANNEL, -lost);
		seats[winner].addResult(CHANNEL, true);
		seats[loser].addResult(CHANNEL, false);
		StringBuffer show = new StringBuffer("CN-SHOW ");
		StringBuffer result = new StringBuffer("CN-WINLOSE ");
		for (int i = 0; i < seats.length; i++)
		{
			for (int j = 0; j < 5; j++)
				show.append(i + j == 0 ? "" : ",").append(dice[i][j]);
			result.append(i == 0 ? "" : ",").append(i == winner ? "2," + value : i == loser ? "1," + lost : "0,0");
		}
		next = new boolean[seats.length];
		phase = RESULT;
		all(table, show + "|" + result + "|");
	}

	private void quit(Table table, int me)
	{
		if (me < 0 || phase == OVER)
			return;
		phase = OVER;
		for (int i = 0; i < seats.length; i++)
			if (i != me)
				table.push(seats[i], "CN-MISS " + me + "|");
	}

	/** To every player of the round (a later arrival at the table is not one). */
	private void all(Table table, String record)
	{
		for (Account a : seats)
			table.push(a, record);
	}

	private int seatOf(Account player)
	{
		if (seats != null)
			for (int i = 0; i < seats.length; i++)
				if (seats[i] == player)
					return i;
		return -1;
	}

	private static int number(String[] args, int i)
	{
		try
		{
			return Integer.parseInt(args[i].trim());
		}
		catch (RuntimeException e)
		{
			return -1;
		}
	}

	/** The head index as the phone parses it: a plain number. */
	private static String digits(String s)
	{
		try
		{
			return Integer.toString(Math.max(0, Integer.parseInt(s.trim())));
		}
		catch (RuntimeException e)
		{
			return "0";
		}
	}
}
