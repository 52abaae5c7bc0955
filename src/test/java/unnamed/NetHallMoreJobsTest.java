/*
 * Covers hall features that stay on the phone, in name order on one server and phone. They are the
 * update notice at registration, account backup by SMS, the help pages, and the game list's pop-up
 * and download. Settings and music come last, up to the MIDlet's exit. The server gets a game list
 * with a newer CQ version, so the notice appears. Two captures feed the checks: System.out output,
 * where SMS sends are counted, and the emulator's messages, where requested addresses are matched.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import stubserver.GameServer;

/**
 * The hall's phone jobs on one phone: the update notice (cancel goes on), account backup by SMS, the help
 * pages, the game list's pop-up and download, settings and music.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetHallMoreJobsTest
{
	private static GameServer server;

	private static Phone p;

	/**
	 * Holds every line printed with println since start; sent counts a line's occurrences in it.
	 */
	private static final StringBuffer console = new StringBuffer(); // what the phone printed

	/** The addresses the MIDlet handed to the phone (Headless reports platformRequest as a Message). */
	static final List<String> requests = new CopyOnWriteArrayList<String>();

	static
	{
		// Registered in the static initializer, so it is in place before any phone starts; the
		// text of every message is kept.
		Message.addListener((level, title, text, e) -> requests.add(text));
	}

	@BeforeClass
	public static void start() throws Exception
	{
		PrintStream stdout = System.out;
		// Only println(String) is overridden. Lines still reach the real output and are also
		// appended to console; other print methods are not captured.
		System.setOut(new PrintStream(stdout, true)
		{
			public void println(String line)
			{
				stdout.println(line);
				console.append(line).append('\n');
			}
		});
		// The CQ row goes from 11071 to 11072, so registering shows the update notice that test a
		// expects.
		server = GameServer.start(0, games("11072"));
		p = Phone.start(server.port());
	}

	@AfterClass
	public static void stop()
	{
		server.stop();
	}

	/** A copy of the server's game list whose CQ row (this package) has that version and an address. */
	static String games(String cqVersion) throws Exception
	{
		// The replace needs the exact CQ row text. If the file differs, the copy is unchanged and
		// no notice follows.
		String list = new String(Files.readAllBytes(Paths.get("stubs/server/games.txt")), StandardCharsets.UTF_8)
				.replace("CQ|猜拳|11071|NULL|", "CQ|猜拳|" + cqVersion + "|http://127.0.0.1/yellzone.jad|");
		File f = File.createTempFile("games", ".txt");
		// The temporary copy is removed when the JVM exits.
		f.deleteOnExit();
		Files.write(f.toPath(), list.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	/** Waits until the phone has handed this address on. */
	static void requested(String url)
	{
		// Matches a message ending in ": " followed by the address.
		Phone.waitFor("platformRequest " + url, () -> requests.stream().anyMatch(t -> t.endsWith(": " + url)));
	}

	@Test
	public void a_updateNoticeCancelGoesOn()
	{
		Steps.mainMenu(p);
		p.key(p.DOWN);
		p.key(p.FIRE); // 注册
		p.waitState(230);
		assertEquals("本游戏包有最新版本推出，按确定下载安装新游戏包，按取消继续游戏。", text());
		p.key(Phone.RIGHT_SOFT);
		Steps.newForm(p, 10, null);
	}

	@Test
	public void b_backupSendsTheYoNumberBySms()
	{
		Form form = (Form) Phone.current();
		p.text(0, "backup");
		p.text(1, "pass9");
		Phone.command(form, "确定");
		p.waitState(220);
		// The account number the server gave at registration; both the backup text and the SMS
		// body carry it.
		String yo = p.hall.session.account;
		assertTrue(text().contains("YO号码:" + yo));
		String sms = "SMS sms://" + p.hall.serviceNumber + ": " + yo;
		p.key(Phone.LEFT_SOFT); // 短信备份, then on to the game list
		p.waitState(35);
		// sent counts the SMS line in console. It must reach exactly 1 here and 2 after the second
		// backup from the list.
		Phone.waitFor("the SMS", () -> sent(sms) == 1);
		p.key(p.LEFT);
		p.waitState(40);
		row(2);
		p.key(p.FIRE);
		p.waitState(220);
		p.key(Phone.LEFT_SOFT);
		p.waitState(40);
		Phone.waitFor("the second SMS", () -> sent(sms) == 2);
		p.key(p.FIRE);
		p.waitState(220);
		String number = p.hall.serviceNumber;
		// Replacing the service number with "service" makes the send fail with the error. The real
		// number is restored afterwards.
		p.hall.serviceNumber = "service";
		p.key(Phone.LEFT_SOFT);
		assertEquals("发送短信出错！", Steps.error(p));
		p.hall.serviceNumber = number;
		p.key(p.FIRE);
		p.waitState(40);
	}

	private static int sent(String line)
	{
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of occurrences. Pattern.quote makes the line match literally.
		return console.toString().split(Pattern.quote(line), -1).length - 1;
	}

	@Test
	public void c_helpPagesScroll()
	{
		p.key(p.RIGHT);
		select("SM"); // its help is longer than a page
		p.key(p.FIRE);
		// The same help text is expected from the room list page and, below, from the table page.
		assertTrue(scrolls(97, RoomService.helpText()));
		p.key(Phone.RIGHT_SOFT);
		p.waitState(100);
		p.key(p.FIRE); // 自动分配
		p.waitState(109);
		Steps.settled(p); // 109 asks for the table once more
		p.key(Phone.LEFT_SOFT);
		p.key(Phone.LEFT_SOFT); // 帮助
		assertTrue(scrolls(77, RoomService.helpText()));
		p.key(Phone.RIGHT_SOFT);
		p.waitState(109);
		p.key(Phone.LEFT_SOFT);
		p.key(p.DOWN);
		p.key(Phone.LEFT_SOFT); // 离开
		p.waitState(35);
		p.key(p.LEFT);
		p.key(p.LEFT);
		p.waitState(75);
		// Rows 0, 1 and 4 of the help menu open pages in states 80, 85 and 95, and each text
		// starts with the matching heading.
		int[] rows = { 0, 1, 4 };
		int[] pages = { 80, 85, 95 };
		String[] starts = { "YELLZONE游戏社区的游戏大厅", "在野猪寨", "YELLZONE游戏休闲社区的奖励" };
		for (int i = 0; i < 3; i++)
		{
			row(rows[i]);
			p.key(p.FIRE);
			scrolls(pages[i], null);
			assertTrue(text().startsWith(starts[i]));
			p.key(Phone.RIGHT_SOFT);
			p.waitState(75);
		}
	}

	/** The page shows the text; DOWN scrolls a line when it is longer than the page (then true), UP back. */
	private static boolean scrolls(int page, String expected)
	{
		p.waitState(page);
		TextPanel t = TextPanel.getInstance();
		if (expected != null)
			assertEquals(expected, text());
		Phone.waitFor("the page drawn", () -> Phone.get(t, "lines") != null);
		// lines is filled only once the page is drawn, hence the wait. A page scrolls only when it
		// has more lines than visibleLines.
		boolean longer = ((Vector<?>) Phone.get(t, "lines")).size() > (Integer) Phone.get(t, "visibleLines");
		p.key(p.DOWN);
		assertEquals(longer ? 1 : 0, Phone.get(t, "scrollLine"));
		p.key(p.UP);
		assertEquals(0, Phone.get(t, "scrollLine"));
		return longer;
	}

	@Test
	public void d_popupEnterGameShowsThatGame()
	{
		p.key(p.RIGHT);
		p.key(p.RIGHT);
		String[] dz = select("DZ");
		p.key(Phone.LEFT_SOFT);
		p.key(Phone.LEFT_SOFT); // 进入游戏
		p.waitState(98);
		// The pop-up shows the part of the row's field 5 before '&', followed by the note to
		// download.
		assertEquals(TextCodec.split(dz[5], '&', 2)[0] + "（此游戏不在本包内，请按下载）", text());
		p.key(Phone.LEFT_SOFT);
	}

	@Test
	public void e_downloadHandsTheAddressToThePhone()
	{
		String[] dz = select("DZ");
		p.key(p.FIRE);
		p.waitState(98);
		p.key(Phone.RIGHT_SOFT); // 下载
		// Field 3 of the game's row is the download address, which must reach the phone's platform
		// request.
		requested(dz[3]);
		p.waitState(35);
	}

	/** On the game list: selects that game's row (DZ is not in this package). */
	private static String[] select(String code)
	{
		p.waitState(35);
		// Presses DOWN until column 0 of the selected servers row holds the code, then returns
		// that row's fields.
		while (!p.hall.servers[(Byte) Phone.get(p.hall, "selectedRow")][0].equals(code))
			p.key(p.DOWN);
		return p.hall.servers[(Byte) Phone.get(p.hall, "selectedRow")];
	}

	@Test
	public void f_settingsSwitchTheMusicAndAreKept() throws Exception
	{
		GameSettings s = PlayerRegistry.current();
		assertTrue(s.musicOn && s.soundOn); // a new phone's
		assertEquals(Player.STARTED, p.hall.music.getState());
		p.key(p.LEFT);
		p.key(p.LEFT);
		switchBoth();
		assertFalse(s.musicOn || s.soundOn);
		assertNotEquals(Player.STARTED, p.hall.music.getState());
		switchBoth();
		assertTrue(s.musicOn && s.soundOn);
		assertEquals(Player.STARTED, p.hall.music.getState());
		// The third switch leaves music and sound off for the saved record.
		switchBoth();
		p.key(Phone.LEFT_SOFT);
		p.key(p.DOWN);
		p.key(Phone.LEFT_SOFT); // 退出, which saves the settings
		Phone.waitFor("the MIDlet ends", Phone::ended);
		RecordStore rs = RecordStore.openRecordStore("yellzone", false);
		byte[] r = rs.getRecord(1); // the account first, music and sound last
		rs.closeRecordStore();
		assertEquals(p.hall.session.account, new DataInputStream(new ByteArrayInputStream(r)).readUTF());
		// The two last bytes are OR-ed, so the check passes only when both are zero after the
		// third switch.
		assertEquals(0, r[r.length - 2] | r[r.length - 1]);
	}

	/** From the play menu: settings, music and sound effects switched, back. */
	private static void switchBoth()
	{
		p.waitState(75);
		row(2);
		p.key(p.FIRE);
		p.waitState(15);
		// RIGHT toggles music, DOWN moves to sound, RIGHT toggles it, and the right soft key goes
		// back.
		p.key(p.RIGHT);
		p.key(p.DOWN);
		p.key(p.RIGHT);
		p.key(Phone.RIGHT_SOFT);
		p.waitState(75);
	}

	private static void row(int row)
	{
		while ((Byte) Phone.get(p.hall, "selectedRow") != row)
			p.key(p.DOWN);
	}

	private static String text()
	{
		return (String) Phone.get(TextPanel.getInstance(), "text");
	}
}
