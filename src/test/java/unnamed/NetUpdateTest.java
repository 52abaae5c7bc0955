/*
 * With a newer version in the stub's list, login from the main menu stops at the update notice
 * (230). Its OK must hand the JAD address to NetHallMoreJobsTest.requested, and then the MIDlet
 * ends.
 */
package unnamed;

import org.junit.Test;

import stubserver.GameServer;

/** A newer CQ version in the server's list: the update notice's download hands its address on and ends the MIDlet. */
public class NetUpdateTest
{
	@Test
	public void downloadHandsTheAddressToThePhoneAndEnds() throws Exception
	{
		GameServer server = GameServer.start(0, NetHallMoreJobsTest.games("11072"));
		try
		{
			Phone p = Phone.start(server.port());
			Steps.mainMenu(p);
			p.key(p.FIRE); // 登录
			p.waitState(230);
			p.key(Phone.LEFT_SOFT); // 确定
			NetHallMoreJobsTest.requested("http://127.0.0.1/yellzone.jad");
			Phone.waitFor("the MIDlet ends", Phone::ended);
		}
		finally
		{
			server.stop();
		}
	}
}
