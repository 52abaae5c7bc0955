/*
 * Opens the Ambush menu with the left soft key and checks the help text's first and last lines,
 * shown through `chatLines`. The right soft key closes the help. Moving down to the second menu
 * entry and selecting it returns the phone to the hall, and the one bot then sees seat 0 flee and
 * the game end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The menu: help (its last line shown) and back; exit leaves the table, the other phone sees the flight and the end. */
public class AmbushMenuTest
{
	private AmbushTable t;

	@After
	public void stop()
	{
		t.stop();
	}

	@Test
	public void helpThenExit() throws Exception
	{
		t = AmbushTable.open(1);
		t.key(Phone.LEFT_SOFT);
		t.until("the menu", () -> t.game.menuOpen);
		t.key(Phone.SELECT);
		t.until("the help", () -> t.game.battleState == 9);
		String help = t.game.chatLines.toString();
		assertTrue(help, help.startsWith("[《十面埋伏游戏指南》") && help.endsWith("关闭聊天记录窗口。]"));
		t.key(Phone.RIGHT_SOFT);
		t.until("back to the layout", () -> t.game.battleState == 0);
		t.key(Phone.LEFT_SOFT);
		t.until("the menu", () -> t.game.menuOpen);
		t.tap(AmbushTable.DOWN);
		// Menu index 1 is the exit entry that the following SELECT takes.
		assertEquals(1, t.game.menuIndex);
		t.key(Phone.SELECT);
		Phone.waitFor("back in the hall", () -> Phone.current() instanceof GameHallCanvas);
		assertEquals("SM-MISS 0", t.record(t.bots[0], "SM-MISS"));
		// Only one seat is left after the phone goes, so the game ends right after the flight.
		assertEquals("SM-END", t.record(t.bots[0], "SM-END"));
	}
}
