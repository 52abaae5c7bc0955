/*
 * Tests the CN dice-bluff rules on the test server. Some tests call CnGame's static checks for bid
 * raising, counting, bluffing and losses directly. Others play scripted rounds on a table of two
 * or three seated accounts, using a Random that deals fixed faces. They compare each request's
 * reply with the records pushed to every phone, read and cleared through Seats.pushed, and the
 * points and win/loss counts stored on each Account.
 */
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stubserver.Seats.list;
import static stubserver.Seats.pushed;
import static stubserver.Seats.sit;
import static stubserver.Seats.table;

import java.util.Random;

import org.junit.Test;

/** The CN table's rules on the stand-in server: a bid's validity, the call, the points, the records each phone gets. */
public class CnGameTest
{
	/**
	 * JUnit builds a new instance for each test, so every test gets a fresh empty four-seat CN
	 * table.
	 */
	private final Table table = table("CN", 4);

	/**
	 * Two hands: the first holds one 1 and two 3s, the second three 4s; the rule tests below count
	 * against these.
	 */
	private static final byte[][] EXAMPLE = { { 1, 3, 3, 5, 6 }, { 2, 4, 4, 4, 6 } };

	/** A game dealing these dice, one hand a player in seat order, round after round. */
	private static CnGame dealing(final int... dice)
	{
		// nextInt returns the listed faces minus one, cycling through the array, so dealing(6)
		// makes every die a 6 and a new round redeals the same hands.
		return new CnGame(new Random()
		{
			private int next;

			public int nextInt(int bound)
			{
				return dice[next++ % dice.length] - 1;
			}
		});
	}

	/**
	 * Sits the account, gives it CN points, then records the wins first and the losses after, e.g.
	 * 5 and 3 give five wins then three losses.
	 */
	private Account player(String number, String nickname, String head, String gender, long points, int wins, int losses)
	{
		Account p = sit(table, number, nickname, head, gender);
		p.addPoints("CN", points);
		for (int i = 0; i < wins + losses; i++)
			p.addResult("CN", i < wins);
		return p;
	}

	/**
	 * The arguments, as used here, are player count, last count, last face, new count and new
	 * face. A bid must give a higher count × face product, with count between 2 and 5 per player:
	 * 3×4 = 12 can't be raised by 4×3, but 3×3 = 9 can be by 2×5 = 10.
	 */
	@Test
	public void aBidMustBeatTheLastCountTimesFaceLikeThePhoneChecks()
	{
		assertTrue(CnGame.raises(2, 1, 1, 2, 1)); // the round's first bid beats 1 x 1
		assertFalse(CnGame.raises(2, 1, 1, 1, 6)); // at least two dice
		assertFalse(CnGame.raises(2, 1, 1, 11, 1)); // at most 5 a player
		assertTrue(CnGame.raises(3, 1, 1, 15, 1));
		assertFalse(CnGame.raises(2, 1, 1, 3, 7)); // no face chosen yet (7)
		assertFalse(CnGame.raises(2, 3, 4, 4, 3)); // 12 is not above 12
		assertTrue(CnGame.raises(2, 3, 4, 5, 3));
		assertTrue(CnGame.raises(2, 3, 3, 2, 5)); // fewer dice, higher total
		assertFalse(CnGame.raises(2, 10, 6, 10, 6)); // 10 x 6 can't be raised
	}

	/**
	 * With ones wild, face 4 counts the second hand's three 4s plus the first hand's 1, giving 4.
	 * A bluff means fewer matching dice than the bid count: 4 fours holds, 5 fours doesn't, and 3
	 * threes holds (two 3s plus the 1).
	 */
	@Test
	public void onesAreWildUntilABidNamesFaceOne()
	{
		assertEquals(4, CnGame.matching(EXAMPLE, 4, true)); // three 4s and a wild 1
		assertEquals(3, CnGame.matching(EXAMPLE, 4, false));
		assertEquals(1, CnGame.matching(EXAMPLE, 1, false)); // a 1 counts once
		assertFalse(CnGame.bluff(EXAMPLE, 4, 4, true));
		assertTrue(CnGame.bluff(EXAMPLE, 4, 4, false));
		assertTrue(CnGame.bluff(EXAMPLE, 5, 4, true));
		assertFalse(CnGame.bluff(EXAMPLE, 3, 3, true));
	}

	/**
	 * The loss is capped at the loser's points: 16 from 1200, but only 5 from 5 and 0 from 0.
	 */
	@Test
	public void theLoserNeverGoesBelowZero()
	{
		assertEquals(16, CnGame.loss(1200, 16));
		assertEquals(5, CnGame.loss(5, 16));
		assertEquals(0, CnGame.loss(0, 16));
	}

	/**
	 * Alice bids 3×4, then bob bids 4×4 = 16. There are four matching dice with the wild 1, so the
	 * bid holds and alice, the caller, loses 16. Points move 1200 to 1184 and 800 to 816. The next
	 * round begins only after both send CN-NEXT, and bob bids first.
	 */
	@Test
	public void aRoundFromTheBidsToTheCallAndTheNextBegin()
	{
		CnGame game = dealing(1, 3, 3, 5, 6, 2, 4, 4, 4, 6);
		Account alice = player("alice", "Alice", "3", "0", 1200, 5, 3);
		Account bob = player("bob", "Bob", "13", "1", 800, 2, 2);
		game.start(table);
		// PARA lists each seat's points, wins and losses in seat order, matching the player(...)
		// arguments.
		String begin = "CN-BEGIN alice Alice 3 0 - bob Bob 13 1 -|CN-PARA 1200,5,3,800,2,2|";
		assertEquals(list(begin, "CN-DICE 1 3 3 5 6|CN-TURN 0|"), pushed(alice));
		assertEquals(list(begin, "CN-DICE 2 4 4 4 6|CN-TURN 0|"), pushed(bob));
		assertEquals("CN-ERR|", game.request(table, bob, "CN-OUT", new String[] { "3", "4" })); // not bob's turn
		assertEquals("CN-OK|", game.request(table, alice, "CN-OUT", new String[] { "3", "4" }));
		assertEquals(list("CN-HIM 0 3 4|"), pushed(alice));
		assertEquals(list("CN-HIM 0 3 4|"), pushed(bob));
		assertEquals("CN-OK|", game.request(table, bob, "CN-PASS", new String[0]));
		assertEquals(list("CN-TURN 1|"), pushed(alice));
		assertEquals(list("CN-TURN 1|"), pushed(bob));
		assertEquals("CN-ERR|", game.request(table, bob, "CN-OUT", new String[] { "4", "3" })); // 12 is not above 12
		assertEquals(list(), pushed(alice));
		assertEquals("CN-OK|", game.request(table, bob, "CN-OUT", new String[] { "4", "4" }));
		// Drops bob's copy of his own bid, so later checks on his records start clean.
		pushed(bob);
		assertEquals(list("CN-HIM 1 4 4|"), pushed(alice));
		assertEquals("CN-OK|", game.request(table, alice, "CN-CALL", new String[0]));
		// WINLOSE gives each seat a result (1 lost, 2 won) and its change: 16 each, the value of
		// the called 4×4 bid.
		String result = "CN-SHOW 1,3,3,5,6,2,4,4,4,6|CN-WINLOSE 1,16,2,16|";
		assertEquals(list(result), pushed(alice));
		assertEquals(list(result), pushed(bob));
		assertEquals(1184, alice.points("CN"));
		assertEquals(816, bob.points("CN"));
		assertEquals(4, alice.losses("CN"));
		assertEquals(3, bob.wins("CN"));
		assertEquals("CN-OK|", game.request(table, bob, "CN-PASS", new String[0])); // too late: ignored
		assertEquals("CN-OK|", game.request(table, alice, "CN-NEXT", new String[0]));
		assertEquals(list(), pushed(bob));
		assertEquals("CN-OK|", game.request(table, bob, "CN-NEXT", new String[0]));
		begin = "CN-BEGIN alice Alice 3 0 - bob Bob 13 1 -|CN-PARA 1184,5,4,816,3,2|";
		assertEquals(list(begin, "CN-DICE 1 3 3 5 6|CN-TURN 1|"), pushed(alice)); // bob bids first now
	}

	/**
	 * Alice's 2×1 bid names face 1, so ones are no longer wild for the round. Bob's 3×4 then finds
	 * exactly three 4s, so the bid holds and alice loses. She has only 10 points and pays 10,
	 * while bob still gains the full 12.
	 */
	@Test
	public void aBidOfFaceOneEndsTheWildOnesAndTheLoserStopsAtZero()
	{
		CnGame game = dealing(1, 3, 3, 5, 6, 2, 4, 4, 4, 6);
		Account alice = player("alice", "Alice", "3", "0", 10, 0, 0);
		Account bob = player("bob", "Bob", "13", "1", 800, 0, 0);
		game.start(table);
		game.request(table, alice, "CN-OUT", new String[] { "2", "1" });
		game.request(table, bob, "CN-PASS", new String[0]);
		game.request(table, bob, "CN-OUT", new String[] { "3", "4" });
		pushed(bob);
		game.request(table, alice, "CN-CALL", new String[0]); // three 4s: no bluff
		assertEquals(list("CN-SHOW 1,3,3,5,6,2,4,4,4,6|CN-WINLOSE 1,10,2,12|"), pushed(bob));
		assertEquals(0, alice.points("CN"));
		assertEquals(812, bob.points("CN"));
	}

	/**
	 * Three seats: a nickname's space is sent as '_' and an empty head as 0. After a's bid, the
	 * turn moves to b only once both others have passed. When c calls b's 6×6, there are only five
	 * 6s, so b loses 36 and c gains 36. a shows 0,0, not involved.
	 */
	@Test
	public void withThreeTheTurnWaitsForBothAndOnlyTheCallerAndBidderAreInvolved()
	{
		CnGame game = dealing(6, 6, 6, 6, 6, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3);
		Account a = player("a", "甲 一", "", "0", 100, 0, 0);
		Account b = player("b", "乙", "1", "0", 100, 0, 0);
		Account c = player("c", "丙", "2", "1", 100, 0, 0);
		game.start(table);
		assertEquals("CN-BEGIN a 甲_一 0 0 - b 乙 1 0 - c 丙 2 1 -|CN-PARA 100,0,0,100,0,0,100,0,0|", pushed(c).get(0));
		pushed(b);
		game.request(table, a, "CN-OUT", new String[] { "4", "6" });
		game.request(table, c, "CN-PASS", new String[0]);
		assertEquals(list("CN-HIM 0 4 6|"), pushed(b));
		game.request(table, b, "CN-PASS", new String[0]);
		assertEquals(list("CN-TURN 1|"), pushed(b));
		game.request(table, b, "CN-OUT", new String[] { "6", "6" });
		pushed(a);
		game.request(table, c, "CN-CALL", new String[0]); // five 6s: b bluffed
		assertEquals(list("CN-SHOW 6,6,6,6,6,2,2,2,2,2,3,3,3,3,3|CN-WINLOSE 0,0,1,36,2,36|"), pushed(a));
		assertEquals(100, a.points("CN"));
		assertEquals(64, b.points("CN"));
		assertEquals(136, c.points("CN"));
	}

	/**
	 * Every die is a 6, so the ten dice exactly meet a's 10×6 bid; b's call fails and a gains 60.
	 */
	@Test
	public void theNextBidderOpensABidThatCannotBeRaised()
	{
		CnGame game = dealing(6);
		Account a = player("a", "A", "0", "0", 100, 0, 0);
		Account b = player("b", "B", "0", "0", 100, 0, 0);
		game.start(table);
		assertEquals("CN-OK|", game.request(table, a, "CN-OUT", new String[] { "10", "6" }));
		game.request(table, b, "CN-CALL", new String[0]);
		pushed(b);
		assertEquals(160, a.points("CN"));
	}

	/**
	 * After b quits and leaves, the others get CN-MISS with b's seat 1, and bids are refused. a's
	 * own CN-QUIT is answered, but c gets no record.
	 */
	@Test
	public void quitLeavesAndTheOthersMiss()
	{
		CnGame game = dealing(2);
		Account a = player("a", "A", "0", "0", 100, 0, 0);
		Account b = player("b", "B", "0", "0", 100, 0, 0);
		Account c = player("c", "C", "0", "0", 100, 0, 0);
		game.start(table);
		pushed(a);
		pushed(c);
		assertEquals("CN-OK|", game.request(table, b, "CN-QUIT", new String[0]));
		game.leave(table, b);
		assertEquals(list("CN-MISS 1|"), pushed(a));
		assertEquals(list("CN-MISS 1|"), pushed(c));
		assertEquals("CN-ERR|", game.request(table, a, "CN-OUT", new String[] { "2", "2" }));
		assertEquals("CN-OK|", game.request(table, a, "CN-QUIT", new String[0]));
		assertEquals(list(), pushed(c));
	}
}
