/*
 * Tests the server's SM game on its own 10-seat table, with no phones involved. `sit` seats
 * accounts and `send` passes requests to `game.request`. `pushed` drains what the game has queued
 * for an account, so each assertion sees only the records queued since the previous drain. One
 * round runs in order: `start` pushes the begin records, every seat sends SM-ME with its layout,
 * and the SM-HIM records plus SM-SETTLED follow once all seats have sent. Then SM-WINLOSE from
 * everyone yields SM-RES and the scores, and SM-NEXT from everyone begins the next round with the
 * totals carried over.
 */
package stubserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static stubserver.Seats.pushed;
import static stubserver.Seats.table;

import java.util.List;

import org.junit.Test;

/** The SM table's rounds, records and scores, on a table of its own. */
public class SmGameTest
{
	private final Table table = table("SM", 10);

	private final SmGame game = new SmGame();

	private Account sit(String account, String nickname, String head, String gender)
	{
		// Every account sits at the one shared table, in call order, so alice is seat 0 and bob
		// seat 1 in the first test.
		return Seats.sit(table, account, nickname, head, gender);
	}

	private String send(Account a, String cmd, String... args)
	{
		return game.request(table, a, cmd, args);
	}

	@Test
	public void aRoundOfTwoAsTheWorkedScript()
	{
		Account alice = sit("alice", "Alice", "1", "0"), bob = sit("bob", "Bob", "2", "1");
		game.start(table);
		// The begin list carries, for each seat, the account, nickname, head, gender and running
		// points, after SM-PARA with the totals and SM-ARROW with the dart quota.
		String begin = "[SM-PARA 0,0, SM-ARROW 50, SM-BEGIN alice Alice 1 0 0 bob Bob 2 1 0]";
		assertEquals(begin, pushed(alice).toString());
		assertEquals(begin, pushed(bob).toString());
		// Darts are separated by '*', and each dart's fields by spaces.
		assertEquals("SM-OK|", send(alice, "SM-ME", "1 46 0 0 3*5 4 0 0 1"));
		// Nothing is relayed while a seat has not yet sent its layout.
		assertEquals("[]", pushed(bob).toString());
		assertEquals("SM-OK|", send(bob, "SM-ME", "2", "153", "84", "1", "12")); // '+' between the fields
		// Each SM-HIM names the seat index before that seat's darts, and SM-SETTLED closes the
		// relay.
		String settled = "[SM-HIM 0 1 46 0 0 3*5 4 0 0 1, SM-HIM 1 2 153 84 1 12, SM-SETTLED]";
		assertEquals(settled, pushed(alice).toString());
		assertEquals(settled, pushed(bob).toString());
		send(alice, "SM-WINLOSE", "1");
		// The result waits until the last seat has reported.
		assertEquals("[]", pushed(alice).toString());
		send(bob, "SM-WINLOSE", "0");
		// alice reported 1 and bob 0, so the single loser pays 5 to the single winner.
		assertEquals("[SM-RES 5,-5]", pushed(alice).toString());
		assertEquals("[SM-RES 5,-5]", pushed(bob).toString());
		assertEquals(5, alice.points("SM"));
		assertEquals(-5, bob.points("SM"));
		assertEquals(1, alice.wins("SM"));
		assertEquals(1, bob.losses("SM"));
		send(alice, "SM-NEXT");
		// As with the layouts, the new round waits for every seat's SM-NEXT.
		assertEquals("[]", pushed(bob).toString());
		send(bob, "SM-NEXT");
		// The SM-PARA and begin records now carry the previous round's points, 5 and -5.
		assertEquals("[SM-PARA 5,-5, SM-ARROW 50, SM-BEGIN alice Alice 1 0 5 bob Bob 2 1 -5]", pushed(bob).toString());
		assertEquals("SM-OK|", send(alice, "SM-ME", ""));
		assertEquals("SM-OK|", send(bob, "SM-ME", ""));
		// alice was not drained since round 1, so her first three records are this round's PARA,
		// ARROW and BEGIN.
		List<String> round2 = pushed(alice);
		assertEquals("[SM-SETTLED]", round2.subList(3, round2.size()).toString()); // no darts: no SM-HIM
	}

	@Test
	public void losersLoseFiveAndTheWinnersShareIt()
	{
		// In `scores`, true in the first array marks a loser, and the second array marks the seats
		// that take part.
		boolean[] all = { true, true, true, true };
		// Three losers pay 5 each, and the lone winner collects 15.
		assertArrayEquals(new long[] { 15, -5, -5, -5 }, SmGame.scores(new boolean[] { false, true, true, true }, all));
		assertArrayEquals(new long[] { 5, 5, -5, -5 }, SmGame.scores(new boolean[] { false, false, true, true }, all));
		// The 5 from one loser split over three winners gives 5 / 3 = 1 each, and the remainder is
		// not paid out.
		assertArrayEquals(new long[] { 1, 1, 1, -5 }, SmGame.scores(new boolean[] { false, false, false, true }, all));
		assertArrayEquals(new long[] { 0, 0, 0, 0 }, SmGame.scores(new boolean[4], all));
		// When every seat lost, no one collects, and everyone still pays 5.
		assertArrayEquals(new long[] { -5, -5, -5, -5 }, SmGame.scores(new boolean[] { true, true, true, true }, all));
		// Seats 1 and 3 are absent, so they score 0 whatever the first array says.
		assertArrayEquals(new long[] { 5, 0, -5, 0 },
				SmGame.scores(new boolean[] { false, true, true, false }, new boolean[] { true, false, true, false }));
	}

	@Test
	public void onlyDartsThePhoneCanFlyWithinTheQuotaAreRelayed()
	{
		// Of eight entries, only the first and the seventh come back, and the quota of 2 caps the
		// count.
		assertEquals("1 46 0 2 3*7 153 168 0 16", SmGame.checkShots("1 46 0 2 3*9 1 1 0 2*1 2 3 0*2 x 1 0 9*1 1 1 3 4*"
				+ "3 1 1 0 0*7 153 168 0 16*4 3 84 0 27", 2));
		assertEquals("", SmGame.checkShots("", 50));
	}

	@Test
	public void aPlayerWhoLeavesIsFledAndTheLastOneIsEnded()
	{
		// With three seats the quota pushed at start is 33 instead of 50.
		Account a = sit("a", "A", "0", "0"), b = sit("b", "B", "0", "0"), c = sit("c", "C", "0", "0");
		game.start(table);
		assertEquals("SM-ARROW 33", pushed(a).get(1));
		pushed(b);
		pushed(c);
		send(a, "SM-ME", "1 46 0 2 3");
		assertEquals("SM-OK|", send(b, "SM-QUIT"));
		game.leave(table, b); // the core's unseat after the OK
		// The remaining seat is told which seat fled, by index; the one who left gets nothing
		// more.
		assertEquals("[SM-MISS 1]", pushed(c).toString());
		assertEquals("[]", pushed(b).toString());
		send(c, "SM-ME", "");
		// The fled seat is not waited for, so c's empty layout settles the round; a also drains
		// the earlier SM-MISS.
		assertEquals("[SM-MISS 1, SM-HIM 0 1 46 0 2 3, SM-SETTLED]", pushed(a).toString());
		assertEquals("[SM-HIM 0 1 46 0 2 3, SM-SETTLED]", pushed(c).toString());
		send(a, "SM-WINLOSE", "1");
		send(c, "SM-WINLOSE", "0");
		// The fled seat scores 0 in the result list.
		assertEquals("[SM-RES 5,0,-5]", pushed(c).toString());
		pushed(a);
		send(a, "SM-NEXT");
		send(c, "SM-NEXT");
		// b keeps its place in the begin list with 0 points, although it has left.
		assertEquals("[SM-PARA 5,0,-5, SM-ARROW 50, SM-BEGIN a A 0 0 5 b B 0 0 0 c C 0 0 -5]", pushed(a).toString());
		game.leave(table, c);
		// With only one seat left, the game announces the flight and ends the game.
		assertEquals("[SM-MISS 2, SM-END]", pushed(a).toString());
		// Once c has left, its requests are refused.
		assertEquals("FAIL|", send(c, "SM-ME", ""));
		assertEquals("SM-OK|", send(a, "SM-QUIT"));
	}
}
