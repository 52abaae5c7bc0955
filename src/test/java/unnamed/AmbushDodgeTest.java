/*
 * Plays two rounds of the dodge phase against one bot that throws a single dart through the middle
 * of the field. In the first round the figure stands still, is hit, plays the lose animation and
 * reports a loss, so the bot's result shows -5 for the phone. In the second round the figure is
 * stepped aside by 5 pixels a key press until it is clear of the path, and the phone reports the
 * win.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The dodge: the other player's dart flies from its slot; standing still it hits, stepping aside it misses. */
public class AmbushDodgeTest
{
	private AmbushTable t;

	@After
	public void stop()
	{
		t.stop();
	}

	@Test
	public void aHitLosesThenAStepAsideWins() throws Exception
	{
		t = AmbushTable.open(1);
		Bot bob = t.bots[0];
		t.timeUp();
		t.bots("c=SM-ME+2 153 21 2 9"); // from slot 9 down-left, across the middle
		t.until("the dodge", () -> t.game.battleState == 4);
		// The dart's second and third fields land in `shotState[1]`, the row for the other
		// player's dart.
		assertEquals(153, t.game.shotState[1][1]);
		assertEquals(21, t.game.shotState[1][2]);
		t.until("the lose animation", () -> t.game.battleState == 6);
		t.until("the report is awaited", () -> t.game.screenState == 11 && t.game.lobbyState == 3);
		t.bots("c=SM-WINLOSE+1");
		// The phone's own loss plus bot's report of 1 give the phone -5 and the bot 5.
		assertEquals("SM-RES -5,5", t.record(bob, "SM-RES"));
		t.until("the score table", () -> t.game.battleState == 8 && t.game.screenState == 1);
		t.key(Phone.RIGHT_SOFT);
		t.bots("c=SM-NEXT");
		t.layout();
		t.timeUp();
		t.bots("c=SM-ME+2 153 21 2 9");
		t.until("the dodge", () -> t.game.battleState == 4);
		// LEFT and UP together move the figure 5 pixels on each axis, from 78,91 to 73,86.
		t.tap(AmbushTable.LEFT, AmbushTable.UP);
		assertEquals(73, t.game.dodgeX);
		assertEquals(86, t.game.dodgeY);
		for (int i = 0; i < 5; i++)
			t.tap(AmbushTable.LEFT);
		// Five more LEFT taps at 5 pixels each: 73 - 25 = 48.
		assertEquals(48, t.game.dodgeX);
		t.until("the win animation", () -> t.game.battleState == 5);
		t.until("the report is awaited", () -> t.game.screenState == 11 && t.game.lobbyState == 3);
		t.bots("c=SM-WINLOSE+0");
		assertEquals("SM-RES 5,-5", t.record(bob, "SM-RES"));
	}
}
