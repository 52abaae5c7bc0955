/*
 * Starts a server and a phone once for the class and checks the main menu that follows the splash.
 * It must have three rows, DOWN and UP must move the selection, and FIRE on row 2 must end the
 * MIDlet. The phone starts in state 0 and must reach state 8 before any key is pressed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.GameServer;

public class HallStartTest
{
	private static GameServer server;

	private static Phone phone;

	@BeforeClass
	public static void start() throws Exception
	{
		server = GameServer.start(0);
		phone = Phone.start(server.port());
	}

	@AfterClass
	public static void stop()
	{
		server.stop();
	}

	@Test
	public void splashThenMainMenuWhoseExitRowEndsTheMidlet()
	{
		assertEquals(0, Phone.get(phone.hall, "state"));
		phone.waitState(8);
		assertEquals((byte) 3, Phone.get(phone.hall, "rowCount"));
		// Two DOWNs from row 0 reach row 2 and UP steps back to 1; the DOWN after that returns to
		// row 2 before FIRE.
		phone.key(phone.DOWN);
		phone.key(phone.DOWN);
		assertEquals((byte) 2, Phone.get(phone.hall, "selectedRow"));
		phone.key(phone.UP);
		assertEquals((byte) 1, Phone.get(phone.hall, "selectedRow"));
		phone.key(phone.DOWN);
		phone.key(phone.FIRE);
		Phone.waitFor("the MIDlet ends", Phone::ended);
	}
}
