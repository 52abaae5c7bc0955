/*
 * Logs the phone in three times and, after each way out, uses a bot login to check that the server
 * dropped the session. The ways out are the right soft key on the game list, an idle logout forced
 * by moving lastActivity back, and exit from the list's menu.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubserver.GameServer;

/** Log out from the tabs, log in again, the idle logout, and exit from the game list's menu. */
public class NetLogoutTest
{
	@Test
	public void logoutIdleLogoutAndExit() throws Exception
	{
		GameServer server = GameServer.start(0);
		try
		{
			Bot me = Bot.register(server.port(), "me", "pass1");
			Phone p = Phone.start(server.port());
			Steps.login(p, me.account, "pass1", true);
			p.key(Phone.RIGHT_SOFT);
			p.waitState(8);
			assertTrue(loggedOut(me));
			Steps.login(p, me.account, "pass1", true);
			// Moving lastActivity 181 seconds into the past puts it beyond the hall's idle limit
			// without the test having to wait that long.
			Phone.set(p.hall, "lastActivity", System.currentTimeMillis() - 181000);
			p.waitState(8);
			assertTrue(loggedOut(me));
			Steps.login(p, me.account, "pass1", true);
			p.key(Phone.LEFT_SOFT);
			p.waitState(36);
			p.key(p.DOWN);
			p.key(p.DOWN);
			p.key(Phone.LEFT_SOFT); // 退出
			Phone.waitFor("the MIDlet ends", Phone::ended);
			assertTrue(loggedOut(me));
		}
		finally
		{
			server.stop();
		}
	}

	/** The server has no session of that account: another login passes (and logs out again). */
	private static boolean loggedOut(Bot b)
	{
		boolean ok = b.login().startsWith("OK|");
		b.send("c=LOGOUT");
		return ok;
	}
}
