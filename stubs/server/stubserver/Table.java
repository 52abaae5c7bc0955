/*
 * Stand-in game server (not the real one): a table of a room, its seats and its game.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;

public final class Table
{
	public final String channel;

	final GameServer.Room room;

	final int index; // 0-based in its room

	final List<Account> seated = new ArrayList<Account>();

	TableGame game; // set while started

	Table(GameServer.Room room, int index)
	{
		this.channel = room.channel;
		this.room = room;
		this.index = index;
	}

	/** The seated players in seat order, [0] the owner (first seated); a copy. */
	public List<Account> players()
	{
		synchronized (seated)
		{
			return new ArrayList<Account>(seated);
		}
	}

	/** A game data record for that player's game, delivered by the phone's poll in order. */
	public void push(Account to, String record)
	{
		GameServer.Session s = to.session;
		if (s != null)
			s.send("G " + record);
	}

	public void pushAll(String record)
	{
		for (Account a : players())
			push(a, record);
	}

	/** A chat line to every phone seated here. */
	public void chat(String text)
	{
		for (Account a : players())
		{
			GameServer.Session s = a.session;
			if (s != null)
				s.send("T " + text);
		}
	}

	boolean started()
	{
		return game != null;
	}

	/** One field of a game record: never empty, with white space and the record's separators made '_'. */
	static String token(String s, String separators)
	{
		if (s == null || s.trim().length() == 0)
			return "-";
		StringBuffer sb = new StringBuffer(s.trim());
		for (int i = 0; i < sb.length(); i++)
		{
			char c = sb.charAt(i);
			if (separators.indexOf(c) >= 0 || Character.isWhitespace(c))
				sb.setCharAt(i, '_');
		}
		return sb.toString();
	}
}
