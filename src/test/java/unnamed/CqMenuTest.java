/*
 * Walks through the rock-paper-scissors menu on one shared table, so the method names fix the run
 * order. open agrees a bet of 10 so the pick screen is up. Tests a to c each return to screen 1
 * through back, and d leaves the table. e and f sit again at tables 1 and 2 and play a round
 * before using the waiting screen's menu. f stops the server, so it must run last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rock-paper-scissors, the menu (left soft key): help, the opponent's profile, sound on/off and
 * leave while picking; stand up while waiting for the next round, back to the room's tables; a stand
 * up the server does not take, and back from the exit question: the game reads its records again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CqMenuTest
{
	private static CqTable t;

	@BeforeClass
	public static void open() throws Exception
	{
		t = CqTable.open();
		t.agree(10);
	}

	@AfterClass
	public static void close()
	{
		t.close();
	}

	/** Opens the menu and runs its tab at that index (0 the lowest). */
	private static void menu(int index)
	{
		// The same left soft key opens the menu and later runs the selected tab. Each step waits
		// on menuVisible.
		t.key(Phone.LEFT_SOFT, "the menu", () -> (Boolean) t.get("menuVisible"));
		// menuSelection rises with UP and falls with DOWN. The loop steps toward index and waits
		// for each change before the next press.
		while ((Byte) t.get("menuSelection") != index)
		{
			int before = (Byte) t.get("menuSelection");
			t.key(before < index ? t.phone.UP : t.phone.DOWN, "the next tab", () -> (Byte) t.get("menuSelection") != before);
		}
		t.key(Phone.LEFT_SOFT, "the menu closes", () -> !(Boolean) t.get("menuVisible"));
	}

	private static void back()
	{
		t.phone.key(Phone.RIGHT_SOFT);
		t.waitScreen(1);
	}

	@Test
	public void a_help()
	{
		menu(0);
		t.waitScreen(8);
		assertTrue(((java.util.Vector<?>) t.get("helpLines")).size() > 1);
		back();
	}

	@Test
	public void b_theOpponentsProfile()
	{
		menu(1);
		t.waitScreen(11);
		assertEquals("bot", t.player(1, "playerName"));
		assertEquals("男", t.player(1, "gender"));
		back();
	}

	@Test
	public void c_soundOnOff()
	{
		menu(3);
		t.waitScreen(12);
		// Reads the shared setting before toggling, so the test holds whatever state the phone
		// started in.
		boolean on = PlayerRegistry.current().soundOn;
		t.key(Phone.LEFT_SOFT, "sound toggled", () -> PlayerRegistry.current().soundOn != on);
		t.key(Phone.LEFT_SOFT, "sound toggled back", () -> PlayerRegistry.current().soundOn == on);
		back();
	}

	@Test
	public void d_leave()
	{
		menu(2);
		t.waitHall();
		t.bot.await("G CQ-MISS|" + t.me.account + "|");
		// The bot quits too, so both are free to sit at a new table in the next test.
		assertEquals("CQ-OK|", t.bot.send("c=CQ-QUIT"));
	}

	@Test
	public void e_standUpWhileWaiting()
	{
		t.sitAndStart(1);
		t.round(10);
		t.phone.key(Phone.RIGHT_SOFT); // 继续: waits for the other
		t.waitScreen(7);
		menu(3); // the waiting screen's menu: help, leave, sound, stand up
		t.waitHall(); // left with code 2, like 0
		t.bot.await("G CQ-MISS|" + t.me.account + "|");
		// TABLE lists seated accounts between pipes, and the phone's account must be missing.
		assertFalse(t.bot.send("c=TABLE").contains("|" + t.me.account + "|")); // no longer seated
	}

	@Test
	public void f_standUpRefusedThenBack()
	{
		t.sitAndStart(2);
		t.round(10);
		t.phone.key(Phone.RIGHT_SOFT); // 继续
		t.waitScreen(7);
		// The phone's poll is stopped before the server goes down, so what the server's absence
		// affects is the stand-up request the menu sends next.
		Phone.set(t.phone.hall.connector, "waiting", false); // the poll rests
		t.server.stop(); // the stand-up is not taken
		menu(3);
		Phone.waitFor("the exit question", () -> (Byte) t.get("popupState") == 1);
		t.key(Phone.RIGHT_SOFT, "返回", () -> (Byte) t.get("popupState") == -1);
		// A record fed straight to onServerData must still change bet, which shows the game reads
		// records again once the exit question is dismissed.
		t.game.onServerData("CQ-YOUBET 5|");
		Phone.waitFor("the record read", () -> (Integer) t.get("bet") == 5);
	}
}
