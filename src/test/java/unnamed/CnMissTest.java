/*
 * Plays the bluff game against one bot, twice. First the bot quits while the phone waits, and the
 * phone must go back to the hall on its own. Then, at table 0, the bot bids, and running the
 * phone's answer timer down must make the bot receive CN-MISS 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Bluff, the other player leaves (the phone gets CN-MISS and leaves too), and the answer timer's timeout. */
public class CnMissTest
{
	@Test
	public void theOtherLeavesThenTheTimerRunsOut() throws Exception
	{
		CnTable t = CnTable.open(1);
		try
		{
			Phone p = t.phone;
			t.waitScreen(1);
			assertEquals("CN-OK|", t.send(0, "CN-QUIT"));
			t.waitHall();

			t.sitAndStart(0, false);
			t.waitScreen(1);
			p.keys(p.RIGHT, p.FIRE);
			t.await(0, "CN-HIM 0 2 2");
			t.send(0, "CN-PASS");
			// turnSeat 2 on screen 2 shows that the phone has taken the bot's turn before the bid
			// is sent.
			Phone.waitFor("the bot's turn on the phone", () -> t.screen() == 2 && (Integer) t.get("turnSeat") == 2);
			t.send(0, "CN-OUT+3+2");
			Phone.waitFor("believe or open", () -> CnBidTest.decision(t) == 1);
			assertTrue((Integer) t.get("countdown") > 900); // the clock shows 01:00
			// Cutting the countdown means the timeout fires within await's 20-second limit instead
			// of after a full minute.
			Phone.set(t.game, "countdown", 40); // the last two seconds of it
			assertEquals("CN-MISS 0", t.await(0, "CN-MISS"));
			t.waitHall();
		}
		finally
		{
			t.close();
		}
	}
}
