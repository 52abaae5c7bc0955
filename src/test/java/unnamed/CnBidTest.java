/*
 * Plays one round of Bluff between the phone and one bot, checking the dice and the bid keys. The
 * phone rolls and bids first: the count moves with UP and DOWN, the face with RIGHT, and FIRE
 * sends the bid. The bot passes and then bids 4 x 4, the phone believes it, and a lower bid of 3 x
 * 4 is then refused with the low-total warning. After the bot calls, the dice the server shows for
 * seat 0 must match the phone's own dice.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Bluff, the dice roll and the bid: the turn's timer runs, UP/DOWN the count, LEFT/RIGHT the face, a bid not above the last shows 总点数太小. */
public class CnBidTest
{
	@Test
	public void rollAndBid() throws Exception
	{
		CnTable t = CnTable.open(1);
		try
		{
			Phone p = t.phone;
			t.waitScreen(1); // rolled, and the owner bids first
			Phone.waitFor("the turn's timer", () -> (Integer) t.get("countdown") > 0);
			// The dice are copied now, because the round can change the phone's array before the
			// show.
			byte[] mine = t.player(0).dice.clone();
			// The array is fetched once and checked after the keys, so the assertion relies on the
			// canvas changing this same array in place.
			int[] proposed = (int[]) t.get("proposedBid");
			p.keys(p.UP, p.DOWN, p.DOWN); // 2 wraps to 10, back to 2, then 3
			p.keys(p.RIGHT, p.RIGHT, p.RIGHT); // faces 2, 3, 4
			// The array holds the count first, then the face.
			assertArrayEquals(new int[] { 3, 4 }, proposed);
			p.key(p.FIRE);
			assertEquals("CN-HIM 0 3 4", t.await(0, "CN-HIM"));
			assertEquals("CN-OK|", t.send(0, "CN-PASS"));
			assertEquals("CN-TURN 1", t.await(0, "CN-TURN"));
			t.waitScreen(2);
			Phone.waitFor("the turn on the phone", () -> (Integer) t.get("turnSeat") == 2);
			assertEquals("CN-OK|", t.send(0, "CN-OUT+4+4"));
			// A `choice` of 1 marks the believe option on the decision panel.
			Phone.waitFor("believe or open", () -> t.screen() == 2 && decision(t) == 1);
			p.key(p.FIRE); // believe
			assertEquals("CN-TURN 0", t.await(0, "CN-TURN"));
			t.waitScreen(1);
			p.keys(p.UP, p.FIRE); // 3 x 4 = 12 is not above 4 x 4
			assertTrue((Boolean) t.get("lowTotalWarn"));
			assertEquals(1, t.screen());
			// A refused bid sends nothing, and no CN-HIM arrives within 1 s.
			assertFalse(t.gets(0, "CN-HIM", 1000));
			// DOWN raises the count, from 3 to 5, so 5 x 4 = 20 is above 16.
			p.keys(p.DOWN, p.DOWN, p.FIRE);
			assertEquals("CN-HIM 0 5 4", t.await(0, "CN-HIM"));
			t.send(0, "CN-CALL");
			int[] shown = CnTable.numbers(t.await(0, "CN-SHOW"));
			byte[] dealt = new byte[5];
			for (int i = 0; i < 5; i++)
				dealt[i] = (byte) shown[i];
			Arrays.sort(dealt);
			assertArrayEquals(dealt, mine); // the phone rolled the dice the server dealt
		}
		finally
		{
			t.close();
		}
	}

	static int decision(CnTable t)
	{
		Object panel = t.get("decisionPanel");
		// -1 stands for no panel on screen.
		return panel == null ? -1 : ((DecisionPanel) panel).choice;
	}
}
