/*
 * With a game version ending in 1 in the stub's list, login from the main menu stops at the update
 * notice (230). Its cancel ends the MIDlet, and NetHallMoreJobsTest.requests stays empty.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubserver.GameServer;

/** A mandatory update (version ending in 1): cancelling the notice ends the MIDlet. */
public class NetUpdateExitTest
{
	@Test
	public void cancelOfAMandatoryUpdateEnds() throws Exception
	{
		GameServer server = GameServer.start(0, NetHallMoreJobsTest.games("11081"));
		try
		{
			Phone p = Phone.start(server.port());
			Steps.mainMenu(p);
			p.key(p.FIRE); // 登录
			p.waitState(230);
			p.key(Phone.RIGHT_SOFT); // 取消
			Phone.waitFor("the MIDlet ends", Phone::ended);
			assertTrue(NetHallMoreJobsTest.requests.isEmpty());
		}
		finally
		{
			server.stop();
		}
	}
}
