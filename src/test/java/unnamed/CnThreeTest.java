/*
 * Runs a three-seat bluff game. The phone checks the menu's help and player info, then bids 2 x 3
 * and stays out of the bots' challenge. Both bots pass, bot1 bids three 3s, the phone believes,
 * and bot2 calls. The expected CN-WINLOSE is worked out from the dice that CN-SHOW reveals.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Bluff with three: the menu's help and player info (LEFT/RIGHT through the others), a round the phone is not involved in. */
public class CnThreeTest
{
	@Test
	public void menuAndARoundOfThree() throws Exception
	{
		CnTable t = CnTable.open(2);
		try
		{
			Phone p = t.phone;
			t.waitScreen(1);
			assertEquals(1, t.get("seatLeft"));
			assertEquals(2, t.get("seatRight"));
			p.keys(Phone.LEFT_SOFT, p.DOWN, p.FIRE); // menu: leave, help, player info
			t.waitScreen(9);
			assertTrue(((java.util.Vector<?>) t.get("helpItems")).size() > 9);
			p.key(p.DOWN);
			assertEquals(1, t.get("helpScroll"));
			p.key(Phone.RIGHT_SOFT);
			t.waitScreen(1);
			p.keys(Phone.LEFT_SOFT, p.DOWN, p.DOWN, p.FIRE);
			t.waitScreen(12);
			// selectedPlayer indexes the players array; RIGHT and LEFT cycle between the two bots
			// only.
			assertEquals("bot1", t.player((Integer) t.get("selectedPlayer")).nickName);
			p.key(p.RIGHT);
			assertEquals("bot2", t.player((Integer) t.get("selectedPlayer")).nickName);
			p.key(p.RIGHT); // past me
			assertEquals("bot1", t.player((Integer) t.get("selectedPlayer")).nickName);
			p.key(p.LEFT);
			assertEquals("bot2", t.player((Integer) t.get("selectedPlayer")).nickName);
			p.key(Phone.RIGHT_SOFT);
			t.waitScreen(1);
			p.keys(p.RIGHT, p.RIGHT, p.FIRE); // 2 x 3
			t.await(1, "CN-HIM 0 2 3");
			t.send(0, "CN-PASS");
			t.send(1, "CN-PASS");
			t.await(1, "CN-TURN 1");
			Phone.waitFor("bot1's turn on the left", () -> t.screen() == 2 && (Integer) t.get("turnSeat") == 1);
			t.send(0, "CN-OUT+3+3");
			Phone.waitFor("believe or open", () -> CnBidTest.decision(t) == 1);
			p.key(p.FIRE); // believe
			t.send(1, "CN-CALL");
			// The dice are read from bot2's copy of CN-SHOW, so the expected result is derived
			// from the real roll.
			int[] dice = CnTable.numbers(t.await(1, "CN-SHOW"));
			int threes = 0;
			// Ones are counted along with threes, as the expected result requires.
			for (int d : dice)
				if (d == 3 || d == 1)
					threes++;
			// Fewer than three matches picks "1,9,2,9"; for example, two 3s and no 1 give threes =
			// 2. Three or more matches pick "2,9,1,9".
			String result = threes < 3 ? "1,9,2,9" : "2,9,1,9";
			assertEquals("CN-WINLOSE 0,0," + result, t.await(1, "CN-WINLOSE"));
			t.waitScreen(5); // 本局结束: not involved
			// player(0) is the phone's seat; its score change text must be exactly "0".
			assertEquals("0", t.player(0).scoreChange);
		}
		finally
		{
			t.close();
		}
	}
}
