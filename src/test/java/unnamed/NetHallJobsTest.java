/*
 * Exercises hall services on one phone and one server, in name order, since each test starts in
 * state 40 where the last one left off. start registers "me", "other" and six "pl" accounts and
 * logs the phone in. Test a edits the profile and logs in again with the new password, b searches
 * players, and c exchanges points. Test d sends three kinds of speaker message and checks which
 * bots receive each.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubserver.GameServer;

/** The hall's server jobs on one phone: personal info, player search, points exchange, speakers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetHallJobsTest
{
	private static GameServer server;

	private static Phone p;

	private static Bot me, other;

	@BeforeClass
	public static void start() throws Exception
	{
		server = GameServer.start(0);
		me = Bot.register(server.port(), "me", "pass1");
		other = Bot.register(server.port(), "other", "pass1");
		// Six accounts with nicknames starting "pl" make one more result than the first page's
		// five, so b can page forward.
		for (int i = 1; i <= 6; i++)
			Bot.register(server.port(), "pl" + i, "pass1");
		p = Phone.start(server.port());
		Steps.login(p, me.account, "pass1", true);
		p.key(p.LEFT);
		p.waitState(40);
	}

	@AfterClass
	public static void stop()
	{
		server.stop();
	}

	@Test
	public void a_profileEditIsSavedOnTheServer()
	{
		p.key(p.FIRE);
		p.waitState(46);
		assertEquals("me", p.hall.profile.nickname);
		p.key(Phone.LEFT_SOFT);
		Form nick = Steps.newForm(p, 41, null);
		p.text(1, "newme");
		Phone.command(nick, "确定");
		p.waitState(46);
		for (int i = 0; i < 4; i++)
			p.key(p.DOWN);
		p.key(Phone.LEFT_SOFT);
		Form pw = Steps.newForm(p, 45, nick);
		p.text(0, "newpw");
		Phone.command(pw, "确定");
		p.waitState(46);
		p.key(p.UP);
		p.key(Phone.LEFT_SOFT);
		Form birthday = Steps.newForm(p, 44, pw);
		p.text(1, "1990");
		Phone.command(birthday, "确定");
		// The year alone is refused with an Alert, and the stored birthday stays at 2000-01-01.
		// The field is then set directly to 19900101, which is kept as 1990-01-01.
		Phone.waitFor("格式错误", () -> Phone.current() instanceof Alert);
		assertEquals("2000-01-01", p.hall.profile.birthday);
		((TextField) birthday.get(1)).setString("19900101");
		Phone.command(birthday, "确定");
		p.waitState(46);
		assertEquals("1990-01-01", p.hall.profile.birthday);
		p.key(Phone.RIGHT_SOFT);
		p.waitState(121);
		p.key(Phone.RIGHT_SOFT); // 保存
		p.waitState(40);
		// The old password must already fail on the server after the save, which shows the change
		// was sent.
		assertEquals("FAIL|", Bot.post(server.port(), "c=LOGIN+" + me.account + "+pass1"));
		p.key(Phone.RIGHT_SOFT); // 注销
		Steps.login(p, me.account, "newpw", true);
		p.key(p.LEFT);
		p.waitState(40);
		p.key(p.FIRE);
		p.waitState(46);
		// The nickname is read back after a fresh login, so it comes from the server and not from
		// the form.
		assertEquals("newme", p.hall.profile.nickname); // as the server keeps it
		p.key(Phone.RIGHT_SOFT);
		p.waitState(40);
		// d sends with other without logging it in, so it must be logged in here.
		other.login();
	}

	@Test
	public void b_searchByNicknamePagesAndByNumber()
	{
		assertEquals(5, search(1, "pl").length);
		for (int i = 0; i < 5; i++)
			p.key(p.RIGHT);
		// Five RIGHTs step past the first page; the results are then replaced by the one remaining
		// record.
		Phone.waitFor("the next page", () -> Steps.state(p) == 55 && p.hall.searchResults.length == 1);
		p.key(Phone.RIGHT_SOFT);
		assertEquals("other", search(0, other.account)[0].nickname);
		p.key(Phone.RIGHT_SOFT);
		assertEquals(0, search(1, "nobody").length);
		p.key(Phone.RIGHT_SOFT);
		p.waitState(40);
	}

	/**
	 * Starts from the list in state 40. Row 1 opens the search form, choice index by selects the
	 * kind, and text field 1 takes the text. The caller presses the right soft key to leave state
	 * 55.
	 */
	private static PlayerRecord[] search(int by, String text)
	{
		p.waitState(40);
		while ((Byte) Phone.get(p.hall, "selectedRow") != 1)
			p.key(p.DOWN);
		p.key(p.FIRE);
		Form form = Steps.newForm(p, 50, null);
		((ChoiceGroup) form.get(0)).setSelectedIndex(by, true);
		p.text(1, text);
		Phone.command(form, "搜索");
		p.waitState(55);
		return p.hall.searchResults;
	}

	@Test
	public void c_exchangeMovesPointsAtTheRate()
	{
		while ((Byte) Phone.get(p.hall, "selectedRow") != 3)
			p.key(p.DOWN);
		p.key(p.FIRE);
		// The rate view is state 118 with priceInfo filled; RIGHT and LEFT change the game whose
		// rate is shown.
		Phone.waitFor("the rate", () -> Steps.state(p) == 118 && p.hall.priceInfo != null);
		assertEquals("10", p.hall.priceInfo[1]);
		p.key(p.RIGHT);
		Phone.waitFor("吹牛's rate", () -> Steps.state(p) == 118 && "CN".equals(p.hall.priceInfo[0]));
		assertEquals("20", p.hall.priceInfo[1]);
		p.key(p.LEFT);
		Phone.waitFor("十面埋伏's rate", () -> Steps.state(p) == 118 && "SM".equals(p.hall.priceInfo[0]));
		p.key(p.FIRE);
		p.waitState(119);
		p.key(Canvas.KEY_NUM9);
		p.key(Phone.LEFT_SOFT); // 9000 of 5000 SM points: nothing is sent
		assertEquals(119, Steps.state(p));
		p.key(-3); // deletes the 9
		p.key(Canvas.KEY_NUM1);
		p.key(Phone.LEFT_SOFT); // 1000 SM points for 100 credits
		// SM points go 5000 - 1000 = 4000 and credits 10000 + 100 = 10100, a rate of 10 points per
		// credit.
		Phone.waitFor("new balances", () -> Steps.state(p) == 118 && "4000".equals(p.hall.scores[2]));
		assertEquals("10100", p.hall.scores[0]);
		p.key(p.DOWN);
		p.key(p.FIRE);
		p.waitState(130);
		p.key(Canvas.KEY_NUM3);
		p.key(Phone.LEFT_SOFT); // 3000 credits for 30000 SM points
		Phone.waitFor("new balances", () -> Steps.state(p) == 118 && "34000".equals(p.hall.scores[2]));
		// The 3000 credits leave 10100 - 3000 = 7100, and 3000 x 10 = 30000 points join the 4000
		// for 34000.
		assertEquals("7100", p.hall.scores[0]);
		p.key(Phone.RIGHT_SOFT);
		p.waitState(40);
	}

	@Test
	public void d_speakersReachTheirPhones()
	{
		// smguy in SM, cqguy in CQ with no room, and other in CQ room 0 give three audiences for
		// the three speaker kinds.
		Bot inSm = Bot.register(server.port(), "smguy", "pass1");
		inSm.login();
		Bot.check(inSm.send("c=ROOMS+SM"));
		Bot inCq = Bot.register(server.port(), "cqguy", "pass1"); // in CQ, in no room
		inCq.login();
		Bot.check(inCq.send("c=ROOMS+CQ"));
		Bot.check(other.send("c=ENTER+CQ+0"));
		Bot.check(other.send("c=SPEAK+hi"));
		// other's SPEAK must show on the phone's ticker as "other：hi" before the phone sends its
		// own.
		Phone.waitFor("the ticker", () -> "other：hi".equals(Phone.get(TextPanel.getInstance(), "tickerText")));
		p.key(Phone.LEFT_SOFT);
		p.waitState(36);
		p.key(Phone.LEFT_SOFT); // 超级喇叭
		speak(210, "hello all", 40);
		other.await("B newme：hello all");
		inSm.await("B newme：hello all");
		p.key(p.RIGHT);
		Steps.pickGame(p, "CQ");
		p.key(p.DOWN);
		p.key(p.FIRE);
		p.waitState(105);
		p.key(Phone.LEFT_SOFT);
		p.waitState(36);
		p.key(p.DOWN);
		p.key(Phone.LEFT_SOFT); // 游戏内喇叭
		speak(213, "cq only", 105);
		other.await("B newme：cq only");
		inCq.await("B newme：cq only");
		p.key(p.FIRE);
		p.waitState(108);
		Steps.settled(p); // 107 asks for the tables twice
		p.key(Phone.LEFT_SOFT);
		p.waitState(36);
		p.key(p.DOWN);
		p.key(p.DOWN);
		p.key(Phone.LEFT_SOFT); // 房间内喇叭
		speak(214, "room 0", 108);
		other.await("B newme：room 0");
		// After the last speaker, smguy must have seen neither the CQ-only nor the room message,
		// and cqguy not the room message.
		inSm.poll();
		assertFalse(inSm.lines.toString(), inSm.lines.toString().contains("cq only") || inSm.lines.toString().contains("room 0"));
		inCq.poll();
		assertFalse(inCq.lines.toString(), inCq.lines.toString().contains("room 0"));
	}

	/**
	 * Sends one speaker message from the form in formState. An empty send must leave the same form
	 * on screen; then the text goes out and the phone returns to state back.
	 */
	private static void speak(int formState, String text, int back)
	{
		Form form = Steps.newForm(p, formState, null);
		Phone.command(form, "发送"); // empty: nothing is sent
		assertSame(form, Phone.current());
		p.text(0, text);
		Phone.command(form, "发送");
		p.waitState(back);
	}
}
