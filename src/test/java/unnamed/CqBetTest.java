/*
 * Tests the rock-paper-scissors bet, with a fresh table for each test. The first test types
 * amounts through CqTable.offer and answers the bot's CQ-BET counter-offers with the soft keys.
 * The second feeds records straight into onServerData to check how the game parses them, with no
 * server traffic.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * Rock-paper-scissors, the bet: 0 or an amount above the points shows the game's own error; the
 * other side refuses and offers another amount, the phone refuses that and offers again, and agrees
 * to the next counter-offer. The game's records: a begin split before its win rates is joined, a score
 * of -0.5 bets nothing, a record of another kind or one that does not parse is passed over.
 */
public class CqBetTest
{
	@Test
	public void offerRefuseAndAgree() throws Exception
	{
		CqTable t = CqTable.open();
		try
		{
			Phone p = t.phone;
			assertEquals(0, t.subState()); // the owner bets first
			p.key(Phone.LEFT_SOFT);
			Phone.waitFor("请您压分", () -> (Boolean) t.get("needScore"));
			t.offer(10001); // the points are 10000
			Phone.waitFor("您的分数不够", () -> (Byte) t.get("betError") == 0);
			// The refused amount leaves bet at 0, so the next offer's digits start from an empty
			// input.
			assertEquals(0, t.get("bet"));
			t.offer(30);
			assertEquals("G CQ-YOUBET 30|", t.bot.await("G CQ-YOUBET"));
			// The bot's CQ-BET with a different amount acts as its counter-offer; on the phone it
			// shows as subState 2 with that amount in bet.
			assertEquals("CQ-OK|", t.bot.send("c=CQ-BET+20")); // refused: 20 instead
			Phone.waitFor("the offer of 20", () -> t.subState() == 2 && (Integer) t.get("bet") == 20);
			p.key(Phone.RIGHT_SOFT); // refused: the phone offers again
			Phone.waitFor("the amount input", () -> t.subState() == 0);
			t.offer(25);
			assertEquals("G CQ-YOUBET 25|", t.bot.await("G CQ-YOUBET"));
			assertEquals("CQ-OK|", t.bot.send("c=CQ-BET+22"));
			Phone.waitFor("the offer of 22", () -> t.subState() == 2 && (Integer) t.get("bet") == 22);
			p.key(Phone.LEFT_SOFT); // agreed
			t.waitScreen(1);
			assertEquals(22, t.player(0, "bet"));
			assertEquals("G CQ-BETDONE|", t.bot.await("G CQ-BETDONE"));
		}
		finally
		{
			t.close();
		}
	}

	@Test
	public void recordsSplitUnknownOrUnreadable() throws Exception
	{
		CqTable t = CqTable.open();
		try
		{
			// Takes the CQ-BEGIN the bot got at the start; its first record holds the players and
			// is reused to begin a new round.
			String begin = t.bot.lines.stream().filter(l -> l.startsWith("G CQ-BEGIN")).findFirst().get();
			String players = begin.substring(2).split("\\|")[0];
			int round = (Integer) t.get("roundNumber");
			// The players record arrives alone, followed by CQ-SCORE -0.5,100, and CQ-PARA comes
			// in a second call. The game must hold the begin until its win rates arrive.
			t.game.onServerData(players + "|CQ-SCORE -0.5,100|");
			t.game.onServerData("CQ-PARA 0,0,0,0,0,0|CQ-YOUBET 0|");
			// The wait also needs pendingMessages to be empty, so every queued record is handled
			// before the asserts.
			Phone.waitFor("the next round", () -> (Integer) t.get("roundNumber") == round + 1
					&& ((Vector<?>) t.get("pendingMessages")).isEmpty());
			assertEquals(0, t.subState());
			// With a score of -0.5, even an offer of 1 is over the points, so the error shows.
			t.offer(1);
			Phone.waitFor("您的分数不够", () -> (Byte) t.get("betError") == 0);
			// An unknown record and a CQ-YOUBET without a number are both passed over; only the
			// offer of 7 changes bet.
			t.game.onServerData("CQ-WHAT|");
			t.game.onServerData("CQ-YOUBET x|");
			t.game.onServerData("CQ-YOUBET 7|");
			Phone.waitFor("the offer of 7", () -> t.subState() == 2 && (Integer) t.get("bet") == 7);
		}
		finally
		{
			t.close();
		}
	}
}
