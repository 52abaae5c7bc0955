/*
 * Stand-in game server (not the real one): the SM table's game (Ambush, 十面埋伏).
 *
 * A round: SM-PARA (one entry per seat: the player's SM points), SM-ARROW (the dart quota,
 * 100 / players still playing) and SM-BEGIN (5 fields per seat: account nickname head gender points);
 * SM-ME from every player, then one SM-HIM per player with darts ("SM-HIM <seat> <shot>*<shot>...",
 * a shot "kind x y dir slot") and SM-SETTLED; SM-WINLOSE from every player, then SM-RES with the
 * round's scores per seat (every loser -5, the winners share the losers' points); SM-NEXT from every
 * player starts the next round. A player who leaves is flagged to the others with SM-MISS <seat>;
 * with fewer than two players left they get SM-END. Seats are fixed at the start (the phone reads
 * the names only once), so a seat that left stays in PARA, BEGIN and RES.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;

public final class SmGame implements TableGame
{
	static final String CHANNEL = "SM";

	static final int LOSS = 5;

	private static final int LAYOUT = 0, DODGE = 1, SCORE = 2, OVER = 3;

	private List<Account> seats;

	private boolean[] playing;

	private String[] layouts; // SM-ME of the round, checked shots joined by '*'

	private Boolean[] won; // SM-WINLOSE of the round

	private boolean[] ready; // SM-NEXT of the round

	private int phase;

	private int quota;

	public void start(Table table)
	{
		seats = new ArrayList<Account>(table.players());
		playing = new boolean[seats.size()];
		for (int i = 0; i < playing.length; i++)
			playing[i] = true;
		beginRound(table);
	}

	public String request(Table table, Account player, String cmd, String[] args)
	{
		if (cmd.equals("SM-QUIT"))
		{
			leave(table, player);
			return "SM-OK|";
		}
		int seat = seats == null ? -1 : seats.indexOf(player);
		if (seat < 0 || !playing[seat])
			return "FAIL|";
		String arg = join(args);
		if (cmd.equals("SM-ME"))
		{
			if (phase == LAYOUT && layouts[seat] == null)
				layouts[seat] = checkShots(arg, quota);
		}
		else if (cmd.equals("SM-WINLOSE"))
		{
			if (phase == DODGE && won[seat] == null)
				won[seat] = Boolean.valueOf(arg.trim().equals("1"));
		}
		else if (cmd.equals("SM-NEXT"))
		{
			if (phase == SCORE)
				ready[seat] = true;
		}
		else
			return "FAIL|";
		advance(table);
		return "SM-OK|";
	}

	public void leave(Table table, Account player)
	{
		int seat = seats == null ? -1 : seats.indexOf(player);
		if (seat < 0 || !playing[seat])
			return;
		playing[seat] = false;
		for (Account a : active())
			table.push(a, "SM-MISS " + seat);
		if (phase != OVER && active().size() < 2)
		{
			phase = OVER;
			for (Account a : active())
				table.push(a, "SM-END");
		}
		advance(table);
	}

	/** Moves on when every player still playing has sent what the phase waits for. */
	private void advance(Table table)
	{
		for (int i = 0; i < seats.size(); i++)
		{
			if (playing[i] && (phase == LAYOUT && layouts[i] == null || phase == DODGE && won[i] == null
					|| phase == SCORE && !ready[i]))
				return;
		}
		if (phase == LAYOUT)
			settle(table);
		else if (phase == DODGE)
			score(table);
		else if (phase == SCORE)
			beginRound(table);
	}

	private void beginRound(Table table)
	{
		int n = seats.size();
		quota = 100 / Math.max(1, active().size());
		layouts = new String[n];
		won = new Boolean[n];
		ready = new boolean[n];
		phase = LAYOUT;
		StringBuilder para = new StringBuilder("SM-PARA ");
		StringBuilder begin = new StringBuilder("SM-BEGIN");
		for (int i = 0; i < n; i++)
		{
			Account a = seats.get(i);
			para.append(i > 0 ? "," : "").append(a.points(CHANNEL));
			begin.append(' ').append(Table.token(a.account, "|")).append(' ').append(Table.token(a.nickname, "|")).append(' ')
					.append(Table.token(a.headId, "|")).append(' ').append(Table.token(a.gender, "|")).append(' ').append(a.points(CHANNEL));
		}
		for (Account a : active())
		{
			table.push(a, para.toString());
			table.push(a, "SM-ARROW " + quota);
			table.push(a, begin.toString());
		}
	}

	private void settle(Table table)
	{
		phase = DODGE;
		for (Account a : active())
		{
			for (int i = 0; i < seats.size(); i++)
			{
				if (playing[i] && layouts[i].length() > 0)
					table.push(a, "SM-HIM " + i + " " + layouts[i]);
			}
			table.push(a, "SM-SETTLED");
		}
	}

	private void score(Table table)
	{
		phase = SCORE;
		boolean[] lost = new boolean[seats.size()];
		for (int i = 0; i < lost.length; i++)
			lost[i] = playing[i] && !won[i].booleanValue();
		long[] delta = scores(lost, playing);
		StringBuilder res = new StringBuilder("SM-RES ");
		for (int i = 0; i < seats.size(); i++)
		{
			if (playing[i])
			{
				seats.get(i).addPoints(CHANNEL, delta[i]);
				seats.get(i).addResult(CHANNEL, !lost[i]);
			}
			res.append(i > 0 ? "," : "").append(delta[i]);
		}
		for (Account a : active())
			table.push(a, res.toString());
	}

	/** A round's points per seat: every loser loses LOSS, the winners share the losers' points equally (rounded down). */
	static long[] scores(boolean[] lost, boolean[] playing)
	{
		long[] delta = new long[lost.length];
		int losers = 0, winners = 0;
		for (int i = 0; i < lost.length; i++)
		{
			if (playing[i] && lost[i])
				losers++;
			else if (playing[i])
				winners++;
		}
		for (int i = 0; i < lost.length; i++)
		{
			if (playing[i] && lost[i])
				delta[i] = -LOSS;
			else if (playing[i])
				delta[i] = (long) LOSS * losers / winners;
		}
		return delta;
	}

	/**
	 * A layout as the phone sends it ("kind x y dir slot" shots joined by '*'), kept when each shot
	 * has 5 numbers the phone can fly (kind 1-8, dir 0-2, slot 1-30), at most quota shots.
	 */
	static String checkShots(String layout, int quota)
	{
		StringBuilder out = new StringBuilder();
		int count = 0;
		for (String shot : layout.split("\\*"))
		{
			String[] f = shot.trim().split("\\s+");
			if (count >= quota || f.length != 5)
				continue;
			try
			{
				int kind = Integer.parseInt(f[0]), dir = Integer.parseInt(f[3]), slot = Integer.parseInt(f[4]);
				Integer.parseInt(f[1]);
				Integer.parseInt(f[2]);
				if (kind < 1 || kind > 8 || dir < 0 || dir > 2 || slot < 1 || slot > 30)
					continue;
			}
			catch (NumberFormatException e)
			{
				continue;
			}
			out.append(count++ > 0 ? "*" : "").append(f[0]).append(' ').append(f[1]).append(' ').append(f[2])
					.append(' ').append(f[3]).append(' ').append(f[4]);
		}
		return out.toString();
	}

	private List<Account> active()
	{
		List<Account> list = new ArrayList<Account>();
		for (int i = 0; i < seats.size(); i++)
		{
			if (playing[i])
				list.add(seats.get(i));
		}
		return list;
	}

	private static String join(String[] args)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; args != null && i < args.length; i++)
			b.append(i > 0 ? " " : "").append(args[i]);
		return b.toString();
	}
}
