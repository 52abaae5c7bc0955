/*
 * Drives the phone's login form against a stub server. An empty account leaves the form up, and a
 * wrong password or an account a bot holds each reach the error screen. Once the bot logs out, the
 * login reaches the game list, where only SM, which bob joined, counts one player online.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import stubserver.GameServer;

/** Login: an empty field does nothing, FAIL, ALREADY, then the announcement and the game list. */
public class NetLoginTest
{
	@Test
	public void loginReachesTheGameListWithOnlineCounts() throws Exception
	{
		GameServer server = GameServer.start(0);
		try
		{
			Bot alice = Bot.register(server.port(), "alice", "pass1");
			Bot bob = Bot.register(server.port(), "bob", "pass1");
			bob.login();
			Bot.check(bob.send("c=ROOMS+SM"));
			Phone p = Phone.start(server.port());
			Form form = Steps.menuForm(p, 0, 30);
			p.text(0, "");
			p.text(1, "pass1");
			Phone.command(form, "确定");
			Phone.sleep(500);
			assertSame(form, Phone.current());
			p.text(0, alice.account);
			p.text(1, "wrong");
			Phone.command(form, "确定");
			assertEquals("用户名或密码错误，请检查用户名、密码是否正确。", Steps.error(p));
			p.key(p.FIRE);
			// The bot now holds alice's session, so the phone's next attempt, with the right
			// password, gets the duplicate-login error.
			alice.login();
			p.text(1, "pass1");
			Phone.command(Steps.newForm(p, 30, form), "确定");
			assertEquals("用户不能重复登陆!", Steps.error(p));
			Bot.check(alice.send("c=LOGOUT"));
			p.key(p.FIRE);
			Phone.command(Steps.newForm(p, 30, form), "确定");
			// After the bot's logout the same attempt passes: the hall sits at 120 with the
			// announcement, then reaches the game list on its own with no key pressed.
			assertEquals(120, Steps.state(p));
			assertTrue(p.hall.announcement.startsWith("欢迎"));
			p.waitState(35);
			String[][] servers = (String[][]) Phone.get(p.hall, "servers");
			assertEquals(4, servers.length);
			for (String[] game : servers)
				assertEquals(game[0], game[0].equals("SM") ? "1" : "0", game[4]);
			// a retry with the same account loads no profile: the login gives the player's id, by which the games
			// find their seat
			assertEquals(alice.account, PlayerRegistry.current().userId);
		}
		finally
		{
			server.stop();
		}
	}
}
