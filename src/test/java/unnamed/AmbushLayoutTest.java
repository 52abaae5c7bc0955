/*
 * Plays one layout on a table of ten: the phone plus nine bots, with a quota of 10 darts. It walks
 * the figure along the border and checks the wrap from slot 1 to slot 30. It then aims at slot 2,
 * where the up-left diagonal is refused, and throws ten darts. The tenth dart sends the layout by
 * itself, and the test checks that a bot receives that exact layout.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The layout on a table of ten (quota 10): walk, aim (the illegal diagonal refused), throw; the quota sends it. */
public class AmbushLayoutTest
{
	private AmbushTable t;

	@After
	public void stop()
	{
		t.stop();
	}

	@Test
	public void walkAimThrowUpToTheQuota() throws Exception
	{
		t = AmbushTable.open(9);
		// The first entry of `arrowResults` holds the quota that the server pushed.
		assertEquals("10", t.game.arrowResults[0]);
		t.tap(AmbushTable.DOWN);
		// DOWN from slot 1 goes counter-clockwise to slot 30, the last slot.
		t.until("slot 30", () -> t.game.playerSlot == 30 && t.game.battleState == 0);
		t.tap(AmbushTable.UP);
		t.until("slot 1", () -> t.game.playerSlot == 1 && t.game.battleState == 0);
		t.tap(AmbushTable.RIGHT);
		t.until("slot 2", () -> t.game.playerSlot == 2 && t.game.battleState == 0);
		t.key(Phone.SELECT);
		t.until("aiming", () -> t.game.battleState == 1);
		t.tap(AmbushTable.LEFT);
		assertEquals("up-left leaves the field at slot 2", 0, t.game.aimDirection);
		t.tap(AmbushTable.RIGHT);
		// The aim set before the first throw appears as the fourth field of the first dart only.
		assertEquals(2, t.game.aimDirection);
		StringBuilder layout = new StringBuilder();
		for (int i = 1; i <= 10; i++)
		{
			if (i > 1)
			{
				// After the first dart, every later dart needs a SELECT to aim again, and it keeps
				// the straight aim of 0.
				t.key(Phone.SELECT);
				t.until("aiming", () -> t.game.battleState == 1);
			}
			int n = i;
			t.key(Phone.SELECT);
			t.until("dart " + n + " lands", () -> t.game.arrowCount == n && t.game.battleState == 0);
			// Each dart records kind 1, the aim and slot 2, joined by '*'.
			layout.append(i > 1 ? "*" : "").append(i == 1 ? "1 25 0 2 2" : "1 25 0 0 2");
		}
		t.until("the layout is sent", () -> t.game.screenState == 11 && t.game.lobbyState == 2);
		t.bots("c=SM-ME+");
		// The bots' empty layouts settle the round, and the phone's darts then reach the last bot
		// as seat 0's SM-HIM.
		assertEquals("SM-HIM 0 " + layout, t.record(t.bots[8], "SM-HIM"));
		assertEquals("SM-SETTLED", t.record(t.bots[8], "SM-SETTLED"));
	}
}
