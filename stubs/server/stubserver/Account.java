/*
 * Stand-in game server (not the real one): a player's account, kept in memory.
 */
package stubserver;

import java.util.HashMap;
import java.util.Map;

public final class Account
{
	/** The YO number: the user name the phone logs in with and the games compare. */
	public String account;

	public String password, userId, nickname, headId, gender, birthday, region;

	/** The game credits (游戏积分). */
	public long credits;

	private final Map<String, Long> points = new HashMap<String, Long>();

	private final Map<String, int[]> results = new HashMap<String, int[]>();

	GameServer.Session session; // the logged-in phone, or null

	/** A game's points; "CQ" counts in the game credits. */
	public synchronized long points(String channel)
	{
		if ("CQ".equals(channel))
			return credits;
		Long p = points.get(channel);
		return p == null ? 0 : p.longValue();
	}

	public synchronized void addPoints(String channel, long delta)
	{
		if ("CQ".equals(channel))
			credits += delta;
		else
			points.put(channel, Long.valueOf(points(channel) + delta));
	}

	public synchronized int wins(String channel)
	{
		return result(channel)[0];
	}

	public synchronized int losses(String channel)
	{
		return result(channel)[1];
	}

	public synchronized void addResult(String channel, boolean won)
	{
		result(channel)[won ? 0 : 1]++;
	}

	private int[] result(String channel)
	{
		int[] r = results.get(channel);
		if (r == null)
			results.put(channel, r = new int[2]);
		return r;
	}
}
