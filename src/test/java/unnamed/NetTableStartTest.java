/*
 * Seats the phone's account alone at CQ table 2, then shows that a bot alone at table 3 can't
 * start. After a guest sits at table 2, the owner's FIRE starts the game on the phone and sends
 * the guest the begin record naming the owner. The phone's return to the tables then tells the
 * guest of the miss.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubserver.GameServer;

/** Two phones at a table see each other; the owner starts and both get the game (RUNERR alone). */
public class NetTableStartTest
{
	@Test
	public void ownerStartsTheGameForBothPhones() throws Exception
	{
		GameServer server = GameServer.start(0);
		try
		{
			int port = server.port();
			Bot me = Bot.register(port, "owner", "pass1");
			Phone p = Phone.start(port);
			Steps.login(p, me.account, "pass1", true);
			Steps.pickGame(p, "CQ");
			Steps.enterRoom(p, 0);
			Steps.sit(p, 2);
			Steps.grid(p, 1);
			// multiPage is false while the owner sits alone and turns true once the guest appears
			// in the grid.
			assertFalse((Boolean) Phone.get(p.hall, "multiPage"));
			Bot alone = Bot.register(port, "alone", "pass1").sit("CQ", 0, 3);
			assertEquals("RUNERR|", alone.send("c=START"));
			Bot guest = Bot.register(port, "guest", "pass1").sit("CQ", 0, 2);
			Steps.grid(p, 2);
			assertEquals(guest.account, p.hall.roomPlayers[1].account);
			assertTrue(guest.send("c=TABLE").contains("|" + me.account + "|owner|"));
			assertTrue((Boolean) Phone.get(p.hall, "multiPage"));
			p.key(p.FIRE);
			Phone.waitFor("the game's waiting screen", () -> Phone.current() instanceof RockPaperScissorsGame);
			assertEquals(200, Steps.state(p));
			guest.await("S");
			assertTrue(guest.await("G ").startsWith("G CQ-BEGIN " + me.account));
			p.hall.onConnectionEvent((byte) 0); // the game returns: the room's tables
			p.waitState(108);
			guest.await("G CQ-MISS");
		}
		finally
		{
			server.stop();
		}
	}
}
