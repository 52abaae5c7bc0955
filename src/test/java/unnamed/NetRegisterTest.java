/*
 * Walks the phone's registration form against a stub server. A nickname with a space and a
 * two-letter password each raise their own format alert, and a nickname a bot already registered
 * brings the server's error. A fresh one ends at state 220 with the server's new account number
 * and the password in the hall's session, and the server then accepts that pair for a login.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import stubserver.GameServer;

/** Registration: the form's checks, a taken nickname (EXIST), then a new YO number on screen 220. */
public class NetRegisterTest
{
	@Test
	public void registerChecksTheFormThenGetsAYoNumber() throws Exception
	{
		GameServer server = GameServer.start(0);
		try
		{
			Bot.register(server.port(), "taken", "pass1");
			Phone p = Phone.start(server.port());
			Form form = Steps.menuForm(p, 1, 10);
			Alert first = alert(form, "a b", "pass1");
			// The second alert must be a new object; otherwise the first could still be showing
			// and the password check would prove nothing.
			assertNotSame(first, alert(form, "good", "ab"));
			fill(form, "taken", "pass1");
			assertEquals("注册名已存在，请重试!", Steps.error(p));
			p.key(p.FIRE);
			Phone.waitFor("a new form", () -> Phone.current() instanceof Form && Phone.current() != form);
			fill((Form) Phone.current(), "newbie", "pass2");
			p.waitState(220);
			assertEquals("10002", p.hall.session.account);
			assertEquals("pass2", p.hall.session.password);
			assertTrue(Bot.post(server.port(), "c=LOGIN+10002+pass2").startsWith("OK|"));
		}
		finally
		{
			server.stop();
		}
	}

	private static Alert alert(Form form, String nickname, String password)
	{
		// The screen from before filling is kept, so only an alert raised by this attempt ends the
		// wait.
		Object before = Phone.current();
		fill(form, nickname, password);
		Phone.waitFor("the format alert", () -> Phone.current() instanceof Alert && Phone.current() != before);
		return (Alert) Phone.current();
	}

	private static void fill(Form form, String nickname, String password)
	{
		((TextField) form.get(0)).setString(nickname);
		((TextField) form.get(1)).setString(password);
		Phone.command(form, "确定");
	}
}
