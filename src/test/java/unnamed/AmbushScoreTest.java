/*
 * Plays a round on a table of six: the phone and five bots, with a quota of 16. No one throws, so
 * the phone wins at once, and one bot reports the only loss. The test checks the points in the
 * score table, pages it with DOWN and UP, and sees a bot's flight marked on its nickname. The
 * remaining players then start the next round, whose quota and totals are checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The score table of six (two pages), a player who flees marked so, and the next round. */
public class AmbushScoreTest
{
	private AmbushTable t;

	@After
	public void stop()
	{
		t.stop();
	}

	@Test
	public void twoPagesThenAFleeThenTheNextRound() throws Exception
	{
		t = AmbushTable.open(5);
		assertEquals("16", t.game.arrowResults[0]);
		t.timeUp();
		t.bots("c=SM-ME+");
		t.until("no darts: a win at once", () -> t.game.lobbyState == 3);
		for (int i = 0; i < 5; i++)
			Bot.check(t.bots[i].send("c=SM-WINLOSE+" + (i == 0 ? 0 : 1)).replace("SM-OK|", "OK|"));
		t.until("the score table", () -> t.game.battleState == 8 && t.game.screenState == 1);
		// Seat 1 pays 5, and five winners share it, 5 / 5 = 1 each.
		assertEquals("[1, -5, 1, 1, 1, 1]", Arrays.toString(Arrays.copyOf(t.game.arrowResults, 6)));
		assertEquals(5, t.game.playerCount);
		assertTrue(t.game.showFirstPage);
		t.tap(AmbushTable.DOWN);
		assertFalse("page 2", t.game.showFirstPage);
		t.tap(AmbushTable.UP);
		assertTrue(t.game.showFirstPage);
		// bots[1] is seat 2, whose nickname then gets the flight mark.
		assertEquals("SM-OK|", t.bots[1].send("c=SM-QUIT"));
		t.until("bot2 fled", () -> t.game.playerNicks[2].equals("bot2(逃跑)"));
		t.key(Phone.RIGHT_SOFT);
		t.until("waiting to continue", () -> t.game.screenState == 11 && t.game.lobbyState == 4);
		for (int i = 0; i < 5; i++)
			if (i != 1)
				t.bots[i].send("c=SM-NEXT");
		t.layout();
		assertEquals("20", t.game.arrowResults[0]);
		// The totals start from 5000 each: 5000 + 1 = 5001 and 5000 - 5 = 4995. The prefix
		// "SM-PARA 5001" skips the first round's SM-PARA.
		assertEquals("SM-PARA 5001,4995,5001,5001,5001,5001", t.record(t.bots[4], "SM-PARA 5001")); // from 5000 each
	}
}
