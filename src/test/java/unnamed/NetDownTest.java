/*
 * Starts a server only to get a port, stops it, then points the phone at that port so every
 * connection fails. The error must show both at start and after picking the first menu row. Each
 * FIRE dismisses it, and the second one leaves the phone in state 8.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import stubserver.GameServer;

/** Start with the server down: the error box, then the main menu; picking login tries again. */
public class NetDownTest
{
	@Test
	public void serverDownShowsTheErrorBoxThenTheMainMenu() throws Exception
	{
		GameServer server = GameServer.start(0);
		server.stop();
		Phone p = Phone.start(server.port());
		assertEquals("网络发生错误请重新登录!", Steps.error(p));
		p.key(p.FIRE);
		Steps.mainMenu(p);
		p.key(p.FIRE);
		assertEquals("网络发生错误请重新登录!", Steps.error(p));
		p.key(p.FIRE);
		p.waitState(8);
	}
}
