/*
 * Drives one bluff game between the phone and one bot through two ways of leaving. After each, the
 * bot must receive CN-MISS 0 and the phone must return to the hall. In between, the bot's CN-QUIT
 * clears its side, and then both sit again at table 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Bluff, leaving from the menu and from the waiting screen: the other player gets CN-MISS and sees the player gone. */
public class CnLeaveTest
{
	@Test
	public void leaveFromTheMenuThenFromTheWaitingScreen() throws Exception
	{
		CnTable t = CnTable.open(1);
		try
		{
			Phone p = t.phone;
			t.waitScreen(1);
			p.keys(Phone.LEFT_SOFT, p.FIRE); // menu: 退出游戏
			assertEquals("CN-MISS 0", t.await(0, "CN-MISS"));
			t.waitHall();
			// The seat list that TABLE returns must no longer hold the phone's account between
			// pipes.
			assertFalse(t.send(0, "TABLE").contains("|" + t.me.account + "|"));
			assertEquals("CN-OK|", t.send(0, "CN-QUIT"));

			t.sitAndStart(1, false); // table 0 was still playing when the phone got the tables
			t.waitScreen(1);
			p.keys(p.RIGHT, p.FIRE);
			t.await(0, "CN-HIM 0 2 2");
			t.send(0, "CN-CALL");
			t.waitScreen(7);
			p.key(Phone.RIGHT_SOFT); // continue
			t.waitScreen(6);
			p.key(Phone.LEFT_SOFT); // leave while waiting
			// The leave from the waiting screen must give the bot the same CN-MISS 0 as the leave
			// from the menu.
			assertEquals("CN-MISS 0", t.await(0, "CN-MISS"));
			t.waitHall();
		}
		finally
		{
			t.close();
		}
	}
}
