/*
 * Plays picks at a shared rock-paper-scissors table: a draw, then a loss for the phone. It checks
 * the revealed hands, both score texts, the registry's score and the win rates from the round's
 * records. scoreText builds a bare PlayerState by reflection and checks how a score string is
 * parsed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rock-paper-scissors, the pick: LEFT turns the hands, select shows the centre one; both hands are
 * revealed; a draw is picked again with the same bet; the win moves the bet on both phones' scores.
 */
public class CqPickTest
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
	public void drawThenWin()
	{
		assertEquals("10000", t.player(0, "scoreText"));
		assertEquals("10000", t.player(1, "scoreText"));
		t.agree(10);
		t.pick(0); // rock: one turn to the left
		t.waitScreen(2); // the phone's hand is out, the other's still hidden
		t.botPick(0);
		assertEquals("G CQ-HIM 0|CQ-DEUCE|", t.bot.await("G CQ-HIM"));
		t.waitScreen(5);
		t.waitScreen(1); // the draw's new pick, same bet
		assertEquals(10, t.player(0, "bet"));
		t.botPick(1);
		t.pick(2); // scissors (1) beat paper (2): the bot wins
		// Losing the bet of 10 moves the scores from 10000 each to 9990 and 10010, and the same
		// values come back in CQ-PARA.
		assertEquals("G CQ-HIM 2|CQ-YOUWIN|CQ-SCORE 9990,10010|CQ-PARA 0,1,9990,10010,1,0|", t.bot.await("G CQ-HIM"));
		t.waitScreen(4);
		assertEquals(1, t.player(1, "gesture"));
		assertEquals("9990", t.player(0, "scoreText"));
		assertEquals("10010", t.player(1, "scoreText"));
		// The registry's own score copy follows the phone's loss as well.
		assertEquals("9990", PlayerRegistry.current().score);
		assertEquals(0, t.player(0, "winRate"));
		assertEquals(100, t.player(1, "winRate"));
		t.waitScreen(6); // continue or leave
	}

	/** The phone's score text: whole part, fraction, and the amount it may bet (rounded up). */
	@Test
	public void scoreText() throws Exception
	{
		// The constructor is fetched as declared and made accessible. As an inner class's
		// constructor, it takes the enclosing game, here the running one.
		Class<?> c = Class.forName("unnamed.RockPaperScissorsGame$PlayerState");
		Constructor<?> make = c.getDeclaredConstructor(RockPaperScissorsGame.class);
		make.setAccessible(true);
		Object s = make.newInstance(t.game);
		Method set = c.getMethod("setScore", String.class);
		Method delta = c.getMethod("getRoundedScore");
		set.setAccessible(true);
		delta.setAccessible(true);
		set.invoke(s, "10010");
		assertEquals(10010, delta.invoke(s));
		// For "12.5", the whole part is 12 while getRoundedScore gives 13, the fraction rounding
		// up.
		set.invoke(s, "12.5");
		assertEquals(12, Phone.get(s, "scoreWhole"));
		assertEquals(13, delta.invoke(s));
		// A negative whole score parses unchanged, and its text keeps the sign.
		set.invoke(s, "-3");
		assertEquals(-3, delta.invoke(s));
		assertEquals("-3", Phone.get(s, "scoreText"));
	}
}
