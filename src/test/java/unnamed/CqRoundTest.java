/*
 * Runs the end-of-round paths on one rock-paper-scissors table in name order: continue, leave from
 * the result, the bot quitting, and the countdown running out. From test b on, the phone ends in
 * the hall, so c and d seat both again at tables 1 and 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rock-paper-scissors, after a round: continue to the next one; leave from the result screen; the
 * opponent leaves; the countdown runs out. Whoever stays sees the other gone and returns to the hall.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CqRoundTest
{
	private static CqTable t;

	@BeforeClass
	public static void open() throws Exception
	{
		t = CqTable.open();
	}

	@AfterClass
	public static void close()
	{
		t.close();
	}

	@Test
	public void a_continueFromBothBeginsTheNextRound()
	{
		t.round(10);
		t.phone.key(Phone.RIGHT_SOFT); // 继续
		t.waitScreen(7);
		assertEquals("CQ-OK|", t.bot.send("c=CQ-CONT"));
		t.waitScreen(9);
		assertEquals(2, t.get("roundNumber"));
		assertEquals(0, t.subState());
		// The phone won the first round's 10, so its score text reads 10010.
		assertEquals("10010", t.player(0, "scoreText"));
	}

	@Test
	public void b_leaveFromTheResult()
	{
		t.round(5);
		t.phone.key(Phone.LEFT_SOFT); // 离开
		t.waitHall();
		// After two won rounds of 10 and 5, the scores are 10000 + 15 = 10015 for the phone and
		// 9985 for the bot. The bot gets them in the same batch as the leave.
		assertEquals("G CQ-MISS|" + t.me.account + "|CQ-PARA 2,0,10015,9985,0,2|CQ-SCORE 10015,9985|",
				t.bot.await("G CQ-MISS"));
		assertEquals("CQ-OK|", t.bot.send("c=CQ-QUIT"));
	}

	@Test
	public void c_theOpponentLeaves()
	{
		t.sitAndStart(1);
		assertEquals("CQ-OK|", t.bot.send("c=CQ-QUIT"));
		t.waitHall();
	}

	@Test
	public void d_theCountdownRunsOut()
	{
		t.sitAndStart(2);
		// Setting countdown to 3 makes the timeout fire at once. The field is a short, so the
		// value is cast.
		Phone.set(t.game, "countdown", (short) 3);
		t.waitHall();
		t.bot.await("G CQ-MISS");
		assertEquals("CQ-OK|", t.bot.send("c=CQ-QUIT"));
	}
}
