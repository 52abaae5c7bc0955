/*
 * Tests the CQ rock-paper-scissors rules on the test server between two seated accounts with 100
 * and 40 credits. The static winner check is tested alone. The other tests drive bets, picks,
 * continue and quit through request, then check each reply, the records pushed to both phones and
 * the credits and win/loss counts left on each account.
 */
package stubserver;

import static org.junit.Assert.assertEquals;
import static stubserver.Seats.list;
import static stubserver.Seats.pushed;
import static stubserver.Seats.sit;
import static stubserver.Seats.table;

import org.junit.Before;
import org.junit.Test;

/** The CQ table's rules on the stand-in server: who wins, the bet, the scores, the records each phone gets. */
public class CqGameTest
{
	private Table table;

	private Account a, b;

	private final CqGame game = new CqGame();

	/**
	 * Runs before every test: builds a new two-seat table and seats both accounts. start then
	 * queues the opening records, which some tests discard first.
	 */
	@Before
	public void seat()
	{
		table = table("CQ", 2);
		a = player("10001", "阿 甲", "3", "1", "", 100);
		b = player("10002", "乙", "0", "0", "广州", 40);
		game.start(table);
	}

	private Account player(String number, String nickname, String head, String gender, String region, long credits)
	{
		Account p = sit(table, number, nickname, head, gender);
		p.region = region;
		p.credits = credits;
		return p;
	}

	private String send(Account p, String cmd, String... args)
	{
		return game.request(table, p, cmd, args);
	}

	/**
	 * Both sides send the same amount, which settles the bet; the records this produces are
	 * discarded so tests see only what follows.
	 */
	private void agree(long amount)
	{
		assertEquals("CQ-OK|", send(a, "CQ-BET", "" + amount));
		assertEquals("CQ-OK|", send(b, "CQ-BET", "" + amount));
		pushed(a);
		pushed(b);
	}

	/**
	 * winner returns the winning seat's index for the two picks, or -1 for a draw: 0 beats 1, 1
	 * beats 2 and 2 beats 0.
	 */
	@Test
	public void zeroBeatsOneBeatsTwoBeatsZero()
	{
		assertEquals(0, CqGame.winner(0, 1));
		assertEquals(0, CqGame.winner(1, 2));
		assertEquals(0, CqGame.winner(2, 0));
		assertEquals(1, CqGame.winner(1, 0));
		assertEquals(1, CqGame.winner(2, 1));
		assertEquals(1, CqGame.winner(0, 2));
		for (int g = 0; g < 3; g++)
			assertEquals(-1, CqGame.winner(g, g));
	}

	@Test
	public void beginListsBothBySeatAndTheOwnerBetsFirst()
	{
		// BEGIN lists number, nickname (space as '_'), head, gender and region ('-' when empty)
		// per seat. PARA is both seats' wins, then both credits, then both losses. Only the first
		// seat gets CQ-YOUBET 0.
		String begin = "CQ-BEGIN 10001 阿_甲 3 1 - 10002 乙 0 0 广州|CQ-SCORE 100,40|CQ-PARA 0,0,100,40,0,0|";
		assertEquals(list(begin + "CQ-YOUBET 0|"), pushed(a));
		assertEquals(list(begin), pushed(b));
	}

	@Test
	public void theSameAmountAgreesAndBothGetBetDone()
	{
		pushed(a);
		pushed(b);
		assertEquals("CQ-OK|", send(a, "CQ-BET", "30"));
		assertEquals(list("CQ-YOUBET 30|"), pushed(b));
		assertEquals("CQ-OK|", send(b, "CQ-BET", "30"));
		assertEquals(list("CQ-BETDONE|"), pushed(a));
		assertEquals(list("CQ-BETDONE|"), pushed(b));
	}

	/**
	 * A different amount is sent back as the other side's offer, so each phone sees the other's
	 * figure. Once a accepts 10, the bet is settled and a later bet is refused.
	 */
	@Test
	public void anotherAmountIsACounterOfferTheFirstAgreesTo()
	{
		pushed(a);
		pushed(b);
		send(a, "CQ-BET", "30");
		assertEquals("CQ-OK|", send(b, "CQ-BET", "10"));
		assertEquals(list("CQ-YOUBET 10|"), pushed(a));
		assertEquals(list("CQ-YOUBET 30|"), pushed(b));
		assertEquals("CQ-OK|", send(a, "CQ-BET", "10"));
		assertEquals(list("CQ-BETDONE|"), pushed(a));
		assertEquals(list("CQ-BETDONE|"), pushed(b));
		assertEquals("CQ-ERR|", send(b, "CQ-BET", "10"));
	}

	/**
	 * A bet must be above 0 and no more than either side's credits: 41 exceeds b's 40, and b with
	 * 39 can't match 40. b still holds a's offer of 40.
	 */
	@Test
	public void aBetEitherSideCannotCoverIsNot()
	{
		pushed(b);
		assertEquals("CQ-NOT|", send(a, "CQ-BET", "41"));
		assertEquals("CQ-NOT|", send(a, "CQ-BET", "0"));
		assertEquals("CQ-OK|", send(a, "CQ-BET", "40"));
		b.credits = 39;
		assertEquals("CQ-NOT|", send(b, "CQ-BET", "40"));
		assertEquals(list("CQ-YOUBET 40|"), pushed(b));
	}

	/**
	 * The first pick pushes nothing and a second pick is refused. a's 1 beats b's 2, so a wins 25:
	 * credits go 100 to 125 and 40 to 15.
	 */
	@Test
	public void theWinnerTakesTheBetAndBothSeeTheOtherHandAndTheScores()
	{
		agree(25);
		assertEquals("CQ-OK|", send(b, "CQ-OUT", "2"));
		assertEquals(list(), pushed(a));
		assertEquals("CQ-ERR|", send(b, "CQ-OUT", "1"));
		assertEquals("CQ-OK|", send(a, "CQ-OUT", "1"));
		String tail = "|CQ-SCORE 125,15|CQ-PARA 1,0,125,15,0,1|";
		assertEquals(list("CQ-HIM 2|CQ-YOUWIN" + tail), pushed(a));
		assertEquals(list("CQ-HIM 1|CQ-YOULOSE" + tail), pushed(b));
		assertEquals(125, a.credits);
		assertEquals(15, b.credits);
		assertEquals(1, a.wins("CQ"));
		assertEquals(1, b.losses("CQ"));
	}

	/**
	 * Equal picks give DEUCE and keep the bet of 10. Then b's 2 beats a's 0, leaving 90 and 50
	 * with a win for b and a loss for a.
	 */
	@Test
	public void aDrawIsPickedAgainWithTheSameBet()
	{
		agree(10);
		send(a, "CQ-OUT", "0");
		send(b, "CQ-OUT", "0");
		assertEquals(list("CQ-HIM 0|CQ-DEUCE|"), pushed(a));
		assertEquals(list("CQ-HIM 0|CQ-DEUCE|"), pushed(b));
		send(a, "CQ-OUT", "0");
		send(b, "CQ-OUT", "2");
		assertEquals(list("CQ-HIM 2|CQ-YOULOSE|CQ-SCORE 90,50|CQ-PARA 0,1,90,50,1,0|"), pushed(a));
	}

	/**
	 * After a's 0 beats b's 1 for 10, the new round needs CQ-CONT from both. BEGIN is then re-sent
	 * with 110 and 30, and the first seat opens the betting again.
	 */
	@Test
	public void continueFromBothBeginsTheNextRound()
	{
		agree(10);
		send(a, "CQ-OUT", "0");
		send(b, "CQ-OUT", "1");
		pushed(a);
		pushed(b);
		assertEquals("CQ-OK|", send(b, "CQ-CONT"));
		assertEquals(list(), pushed(a));
		assertEquals("CQ-OK|", send(a, "CQ-CONT"));
		String begin = "CQ-BEGIN 10001 阿_甲 3 1 - 10002 乙 0 0 广州|CQ-SCORE 110,30|CQ-PARA 1,0,110,30,0,1|";
		assertEquals(list(begin + "CQ-YOUBET 0|"), pushed(a));
		assertEquals(list(begin), pushed(b));
	}

	/**
	 * After b quits and leaves, a gets MISS with b's number, then PARA and SCORE. Further bets are
	 * refused, and STAND is answered with a plain "OK|".
	 */
	@Test
	public void quitOrStandLeavesAndTheOtherMisses()
	{
		pushed(a);
		pushed(b);
		assertEquals("CQ-OK|", send(b, "CQ-QUIT"));
		game.leave(table, b);
		assertEquals(list("CQ-MISS|10002|CQ-PARA 0,0,100,40,0,0|CQ-SCORE 100,40|"), pushed(a));
		assertEquals("CQ-ERR|", send(a, "CQ-BET", "5"));
		assertEquals("OK|", send(a, "STAND"));
		assertEquals(list(), pushed(b));
	}
}
