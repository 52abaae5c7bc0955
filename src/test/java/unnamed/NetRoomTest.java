/*
 * Follows the phone through CQ while bots take seats. Auto-assign puts it beside the bot at table
 * 0, the third room is refused for lack of points, and the first room's list shows one seated
 * player. After sitting, leaving and auto-seat, a table filled by a third bot gives the full
 * error.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubserver.GameServer;

/** A game's help and mode menu, auto-assign, the room list and its points check, the tables, sit, auto-seat, leave, FULL. */
public class NetRoomTest
{
	@Test
	public void roomsTablesAndSeats() throws Exception
	{
		GameServer server = GameServer.start(0);
		try
		{
			int port = server.port();
			Bot other = Bot.register(port, "other", "pass1").sit("CQ", 0, 0);
			Bot me = Bot.register(port, "me", "pass1");
			Phone p = Phone.start(port);
			Steps.login(p, me.account, "pass1", true);
			Steps.pickGame(p, "CQ");
			p.key(p.FIRE); // 自动分配: the fullest free table
			Steps.grid(p, 2);
			assertEquals(other.account, p.hall.roomPlayers[0].account);
			p.key(Phone.RIGHT_SOFT);
			p.waitState(100);
			p.key(p.DOWN);
			p.key(p.FIRE);
			p.waitState(105);
			String[][] rooms = (String[][]) Phone.get(p.hall, "rooms");
			assertEquals(3, rooms.length);
			assertEquals("2", rooms[0][4]);
			p.key(p.DOWN);
			p.key(p.DOWN);
			p.key(p.FIRE); // 高手房: 50000 points and more
			assertTrue(Steps.error(p).contains("50000"));
			p.key(p.FIRE);
			p.waitState(105);
			p.key(p.FIRE);
			p.waitState(108);
			// Only the bot shows, at table 0, so the phone's earlier seat was given up when it
			// left that table.
			PlayerRecord[] seated = (PlayerRecord[]) Phone.get(p.hall, "searchResults");
			assertEquals(1, seated.length);
			assertEquals("0", seated[0].tableIndex);
			Steps.sit(p, 1);
			Steps.grid(p, 1);
			p.key(Phone.RIGHT_SOFT);
			p.waitState(108);
			p.key(Phone.LEFT_SOFT);
			p.waitState(36);
			p.key(Phone.LEFT_SOFT); // 自动入座
			Steps.grid(p, 2);
			p.key(Phone.RIGHT_SOFT);
			p.waitState(108);
			// With the first bot and this one at table 0 the table is full, so the phone's attempt
			// to sit there is refused.
			Bot.register(port, "third", "pass1").sit("CQ", 0, 0);
			Steps.sit(p, 0);
			assertEquals("房间或桌子已满，请另选择!", Steps.error(p));
		}
		finally
		{
			server.stop();
		}
	}
}
