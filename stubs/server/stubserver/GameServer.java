/*
 * Stand-in game server (not the real one): the hall's requests over HTTP on 127.0.0.1, all state in
 * memory, every answer computed from what the phones sent.
 *
 * A request is a form POST: c=<COMMAND>[+arg...] (each arg form-encoded; '+' separates them) and,
 * once logged in, s=<session token>. A reply is UTF-8 text, fields separated by '|', the first a
 * status: OK or an error code the hall knows (EXIST, FULL, ALREADY, FAIL, NOTLOG, RUNERR, STANDNOT,
 * LOWROOM, HIGHROOM, LOWPOINT, NOT...). Lists are a count followed by rows of fixed width.
 *   VER                  OK|announcement|service number|n|games (6 columns: code name version url online intro&notice)
 *   LIST                 OK|n|games
 *   REG nick pwd sex head  OK|YO number               LOGIN yo pwd   OK|token
 *   LOGOUT  INFO [yo]  SAVEINFO nick head sex birthday pwd region   (player row: see row())
 *   POINTS list [game]   OK|credits|points of each listed game
 *   ROOMS game           OK|n|rooms (7 columns: name tables id seats people min max)
 *   ENTER game room      OK|room name               TABLES   OK|n|tables (id seated playing)|m|players
 *   TABLE / SIT t / AUTOSEAT / AUTO game   the table block: min|max(exclusive)|n|players, [0] owner
 *   LEAVE  START  SPEAK/GSPEAK/RSPEAK text  FINDPHONE/FINDNICK text  MAIL  RATE game
 *   EXPOINT game n (n*1000 points to credits)  EXCREDIT game n (n*1000 credits to points)
 *   DL                   the poll: OK| then one queued line a row: "S" a game starts at my table,
 *                        "G record" a game's data record, "T text" table chat, "B text" a speaker,
 *                        "R block" my table changed
 * A seated player's TALKTABLE goes to the table's chat; CQ-*, SM-*, CN-* and STAND go to the
 * table's game (args split at '+', each decoded; the first word may carry more, as Ambush sends a
 * raw space), holding the table's lock. A player leaves a table by LEAVE, by a game's *-QUIT or
 * STAND answered OK, by going elsewhere (ENTER, SIT, AUTO...), by logout or when the session
 * times out; the game's leave() then runs while the player is still in players().
 */
package stubserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * handle() merges the query string with the form body and words() splits the command; dispatch()
 * expires idle sessions and answers VER, LIST, REG and LOGIN before checking any token. Other
 * commands need a live session, and each refreshes its seen time, so expiry only happens when a
 * request arrives. Game commands go through game(), which calls the TableGame under the table's
 * monitor and takes the server's afterwards to unseat; the rest run in hall() under the server's
 * monitor. Each Session's lines and each Table's seated list have their own locks. VER and LIST
 * reread the games file, refreshing the names row() shows.
 */
public final class GameServer
{
	static final String[] CHANNELS = { "CQ", "SM", "CN" };

	static final int[] SEATS = { 2, 10, 4 }; // CQ, SM, CN

	static final int MIN_PLAYERS = 2;

	static final long[] RATE = { 1, 10, 20 }; // points for one credit

	/** name, tables, min points, max points (min == max: only the minimum applies) */
	static final String[][] ROOMS = { { "新手房", "12", "0", "0" }, { "普通房", "8", "500", "100000" },
			{ "高手房", "6", "50000", "50000" } };

	static final long START_CREDITS = 10000, START_POINTS = 5000;

	static final long SESSION_TIMEOUT = 120000;

	static final String SERVICE_NUMBER = "10669588";

	private final HttpServer http;

	private final ExecutorService pool;

	private final File gamesFile;

	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();

	private final Map<String, Session> sessions = new HashMap<String, Session>();

	private final Map<String, Room[]> rooms = new HashMap<String, Room[]>();

	private final Random random = new Random();

	private final Map<String, String> gameNames = new HashMap<String, String>(); // by code, from the last read

	private int nextNumber = 10001;

	static final class Room
	{
		final String channel, name;

		final int index, seats;

		final long min, max;

		final Table[] tables;

		Room(String channel, int index, String[] def, int seats)
		{
			this.channel = channel;
			this.index = index;
			this.name = def[0];
			this.seats = seats;
			this.min = Long.parseLong(def[2]);
			this.max = Long.parseLong(def[3]);
			tables = new Table[Integer.parseInt(def[1])];
			for (int i = 0; i < tables.length; i++)
				tables[i] = new Table(this, i);
		}

		boolean admits(long points)
		{
			return points >= min && (min == max || points <= max);
		}
	}

	static final class Session
	{
		final String token;

		final Account account;

		final List<String> lines = new ArrayList<String>();

		final List<String[]> inbox = new ArrayList<String[]>();

		String channel, query;

		Room room;

		Table table;

		long seen = System.currentTimeMillis();

		int offset;

		Session(String token, Account account)
		{
			this.token = token;
			this.account = account;
		}

		void send(String line)
		{
			synchronized (lines)
			{
				lines.add(line.replace('\n', ' ').replace('\r', ' '));
			}
		}
	}

	private GameServer(int port, File gamesFile) throws IOException
	{
		this.gamesFile = gamesFile;
		for (int c = 0; c < CHANNELS.length; c++)
		{
			Room[] r = new Room[ROOMS.length];
			for (int i = 0; i < r.length; i++)
				r[i] = new Room(CHANNELS[c], i, ROOMS[i], SEATS[c]);
			rooms.put(CHANNELS[c], r);
		}
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
		readGames();
	}

	public static GameServer start(int port) throws IOException
	{
		return start(port, "stubs/server/games.txt");
	}

	/** The server on 127.0.0.1:port (0 = any free port), serving the game list of that file. */
	public static GameServer start(int port, String gamesFile) throws IOException
	{
		return new GameServer(port, new File(gamesFile));
	}

	public int port()
	{
		return http.getAddress().getPort();
	}

	public void stop()
	{
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception
	{
		GameServer s = args.length > 1 ? start(Integer.parseInt(args[0]), args[1])
				: start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("stand-in game server on http://127.0.0.1:" + s.port() + "/");
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) throws IOException
	{
		String reply;
		try
		{
			String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
			if (ex.getRequestURI().getRawQuery() != null)
				body = ex.getRequestURI().getRawQuery() + "&" + body;
			String c = "", token = null;
			for (String pair : body.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0 && pair.substring(0, eq).equals("c"))
					c = pair.substring(eq + 1);
				else if (eq > 0 && pair.substring(0, eq).equals("s"))
					token = decode(pair.substring(eq + 1));
			}
			reply = dispatch(words(c), token);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			reply = "ERR|";
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(out);
		}
	}

	/** The command and its decoded args: split at '+', then the first piece at its first space. */
	static String[] words(String raw)
	{
		List<String> w = new ArrayList<String>();
		for (String p : raw.split("\\+", -1))
			w.add(decode(p));
		String first = w.get(0).trim();
		int sp = first.indexOf(' ');
		if (sp > 0)
		{
			w.set(0, first.substring(sp + 1));
			w.add(0, first.substring(0, sp));
		}
		else
			w.set(0, first);
		return w.toArray(new String[w.size()]);
	}

	private static String decode(String s)
	{
		try
		{
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		}
		catch (Exception e)
		{
			return s;
		}
	}

	private String dispatch(String[] w, String token)
	{
		String cmd = w[0];
		String[] a = Arrays.copyOfRange(w, 1, w.length);
		synchronized (this)
		{
			expire();
			if (cmd.equals("VER"))
				return "OK|" + "欢迎来到YELLZONE游戏社区！当前在线" + sessions.size() + "人，祝您游戏愉快。|"
						+ SERVICE_NUMBER + "|" + games();
			if (cmd.equals("LIST"))
				return "OK|" + games();
			if (cmd.equals("REG"))
				return register(arg(a, 0), arg(a, 1), arg(a, 2), arg(a, 3));
			if (cmd.equals("LOGIN"))
				return login(arg(a, 0), arg(a, 1));
		}
		Session s;
		synchronized (this)
		{
			s = token == null ? null : sessions.get(token);
			if (s == null)
				return "NOTLOG|";
			s.seen = System.currentTimeMillis();
		}
		if (cmd.equals("TALKTABLE") || cmd.equals("STAND") || cmd.matches("(CQ|SM|CN)-.*"))
			return game(s, cmd, a);
		synchronized (this)
		{
			return hall(s, cmd, a);
		}
	}

	private static String arg(String[] a, int i)
	{
		return i < a.length ? clean(a[i]) : "";
	}

	/** A user's text as one field of a reply. */
	static String clean(String s)
	{
		return s.replace('|', '｜').replace('\n', ' ').replace('\r', ' ').trim();
	}

	private String game(Session s, String cmd, String[] a)
	{
		Table t = s.table;
		String text = clean(String.join(" ", a));
		if (cmd.equals("TALKTABLE"))
		{
			if (t != null && text.length() > 0)
				t.chat(s.account.nickname + "：" + text);
			return "OK|";
		}
		TableGame game = t == null ? null : t.game;
		if (game == null)
		{
			if (cmd.equals("STAND"))
			{
				synchronized (this)
				{
					return hall(s, "LEAVE", a);
				}
			}
			return cmd.endsWith("-QUIT") ? cmd.substring(0, 3) + "OK|" : "ERR|";
		}
		String reply;
		synchronized (t)
		{
			reply = game.request(t, s.account, cmd, a);
		}
		if (reply == null)
			reply = "ERR|";
		if ((cmd.equals("STAND") || cmd.endsWith("-QUIT")) && reply.split("\\|")[0].endsWith("OK"))
		{
			synchronized (this)
			{
				unseat(s);
			}
		}
		return reply;
	}

	private String hall(Session s, String cmd, String[] a)
	{
		Account me = s.account;
		if (cmd.equals("DL"))
		{
			StringBuilder b = new StringBuilder("OK|");
			synchronized (s.lines)
			{
				for (String line : s.lines)
					b.append('\n').append(line);
				s.lines.clear();
			}
			return b.toString();
		}
		if (cmd.equals("LOGOUT"))
		{
			logout(s);
			return "OK|";
		}
		if (cmd.equals("INFO"))
		{
			Account who = accounts.get(arg(a, 0));
			return "OK|" + row(who == null ? me : who);
		}
		if (cmd.equals("SAVEINFO"))
		{
			Account other = byNickname(arg(a, 0));
			if (other != null && other != me)
				return "EXIST|";
			if (arg(a, 0).length() > 0)
				me.nickname = arg(a, 0);
			me.headId = arg(a, 1);
			me.gender = arg(a, 2);
			me.birthday = arg(a, 3);
			if (arg(a, 4).length() > 0)
				me.password = arg(a, 4);
			me.region = arg(a, 5);
			return "OK|";
		}
		if (cmd.equals("POINTS"))
		{
			if (a.length > 1 && rooms.containsKey(a[1]))
				s.channel = a[1];
			StringBuilder b = new StringBuilder("OK|").append(me.credits).append('|');
			for (String ch : arg(a, 0).split(","))
				b.append(me.points(ch)).append('|');
			return b.toString();
		}
		if (cmd.equals("ROOMS"))
		{
			Room[] r = rooms.get(arg(a, 0));
			if (r == null)
				return "NOT|";
			s.channel = arg(a, 0);
			StringBuilder b = new StringBuilder("OK|").append(r.length).append('|');
			for (Room room : r)
				b.append(roomRow(room)).append('|');
			return b.toString();
		}
		if (cmd.equals("ENTER"))
		{
			Room[] r = rooms.get(arg(a, 0));
			int i = number(arg(a, 1));
			if (r == null || i < 0 || i >= r.length)
				return "NOT|";
			long points = me.points(r[i].channel);
			if (!r[i].admits(points))
				return points < r[i].min ? "LOWROOM|" : "HIGHROOM|";
			unseat(s);
			s.channel = r[i].channel;
			s.room = r[i];
			return "OK|" + r[i].name + "|";
		}
		if (cmd.equals("TABLES"))
		{
			Room room = s.room;
			if (room == null)
				return "NOT|";
			StringBuilder b = new StringBuilder("OK|").append(room.tables.length).append('|');
			List<Account> seated = new ArrayList<Account>();
			for (Table t : room.tables)
			{
				List<Account> p = t.players();
				seated.addAll(p);
				b.append(t.index).append('|').append(p.size()).append('|').append(t.started() ? 1 : 0).append('|');
			}
			b.append(seated.size()).append('|');
			for (Account p : seated)
				b.append(row(p)).append('|');
			return b.toString();
		}
		if (cmd.equals("TABLE"))
			return "OK|" + block(s.table);
		if (cmd.equals("SIT") || cmd.equals("AUTOSEAT"))
		{
			Room room = s.room;
			if (room == null)
				return "NOT|";
			Table t = cmd.equals("SIT") ? (number(arg(a, 0)) >= 0 && number(arg(a, 0)) < room.tables.length
					? room.tables[number(arg(a, 0))] : null) : freeTable(room);
			if (t == null || t != s.table && (t.started() || t.seated.size() >= room.seats))
				return "FULL|";
			sit(s, t);
			return "OK|" + t.index + "|" + block(t);
		}
		if (cmd.equals("AUTO"))
		{
			Room[] r = rooms.get(arg(a, 0));
			if (r == null)
				return "NOT|";
			s.channel = arg(a, 0);
			for (Room room : r)
			{
				Table t = room.admits(me.points(room.channel)) ? freeTable(room) : null;
				if (t != null)
				{
					s.room = room;
					sit(s, t);
					return "OK|" + roomRow(room) + "|" + t.index + "|" + block(t);
				}
			}
			return "FULL|";
		}
		if (cmd.equals("LEAVE"))
		{
			if (s.table != null && s.table.started())
				return "STANDNOT|";
			unseat(s);
			return "OK|";
		}
		if (cmd.equals("START"))
			return start(s);
		if (cmd.equals("SPEAK") || cmd.equals("GSPEAK") || cmd.equals("RSPEAK"))
		{
			String text = clean(String.join(" ", a));
			if (text.length() == 0)
				return "OK|";
			String line = me.nickname + "：" + text;
			for (Session o : sessions.values())
			{
				if (cmd.equals("SPEAK") || cmd.equals("GSPEAK") && s.channel != null && s.channel.equals(o.channel)
						|| cmd.equals("RSPEAK") && s.room != null && s.room == o.room)
				{
					o.send("B " + line);
					o.inbox.add(new String[] { time(), "0", me.nickname, "喇叭", text });
				}
			}
			return "OK|";
		}
		if (cmd.equals("FINDPHONE") || cmd.equals("FINDNICK"))
			return search(s, cmd, arg(a, 0));
		if (cmd.equals("MAIL"))
		{
			StringBuilder b = new StringBuilder("OK|").append(s.inbox.size()).append('|');
			for (String[] m : s.inbox)
				b.append(String.join("|", m)).append('|');
			return b.toString();
		}
		if (cmd.equals("RATE"))
		{
			int c = channel(arg(a, 0));
			return c < 1 ? "NOT|" : "OK|" + CHANNELS[c] + "|" + RATE[c] + "|100|";
		}
		if (cmd.equals("EXPOINT") || cmd.equals("EXCREDIT"))
		{
			int c = channel(arg(a, 0));
			long n = number(arg(a, 1)) * 1000L;
			if (c < 1 || n <= 0)
				return "NOT|";
			if (cmd.equals("EXPOINT"))
			{
				if (me.points(CHANNELS[c]) < n)
					return "LOWPOINT|";
				me.addPoints(CHANNELS[c], -n);
				me.addPoints("CQ", n / RATE[c]);
			}
			else
			{
				if (me.credits < n)
					return "LOWPOINT|";
				me.addPoints("CQ", -n);
				me.addPoints(CHANNELS[c], n * RATE[c]);
			}
			return "OK|" + CHANNELS[c] + "|" + n + "|" + RATE[c] + "|" + me.credits + "|" + me.points(CHANNELS[c]) + "|";
		}
		return "ERR|";
	}

	private String register(String nickname, String password, String gender, String head)
	{
		if (nickname.length() == 0 || password.length() == 0)
			return "FAIL|";
		if (byNickname(nickname) != null)
			return "EXIST|";
		Account a = new Account();
		a.account = a.userId = Integer.toString(nextNumber++);
		a.password = password;
		a.nickname = nickname;
		a.gender = "1".equals(gender) ? "1" : "0";
		a.headId = head.length() > 0 ? head : "0";
		a.birthday = "2000-01-01";
		a.region = "";
		a.credits = START_CREDITS;
		a.addPoints("SM", START_POINTS);
		a.addPoints("CN", START_POINTS);
		accounts.put(a.account, a);
		return "OK|" + a.account + "|";
	}

	private String login(String number, String password)
	{
		Account a = accounts.get(number);
		if (a == null || !a.password.equals(password))
			return "FAIL|";
		if (a.session != null)
			return "ALREADY|";
		String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		Session s = new Session(token, a);
		a.session = s;
		sessions.put(token, s);
		return "OK|" + token + "|" + a.userId + "|";
	}

	private void logout(Session s)
	{
		unseat(s);
		sessions.remove(s.token);
		if (s.account.session == s)
			s.account.session = null;
	}

	private void expire()
	{
		long now = System.currentTimeMillis();
		for (Session s : new ArrayList<Session>(sessions.values()))
		{
			if (now - s.seen > SESSION_TIMEOUT)
				logout(s);
		}
	}

	private void sit(Session s, Table t)
	{
		if (s.table == t)
			return;
		unseat(s);
		synchronized (t.seated)
		{
			t.seated.add(s.account);
		}
		s.table = t;
		changed(t);
	}

	/** Takes the player off its table; a started table's game hears of it first. */
	private void unseat(Session s)
	{
		Table t = s.table;
		if (t == null)
			return;
		s.table = null;
		if (t.started())
		{
			synchronized (t)
			{
				t.game.leave(t, s.account);
			}
		}
		synchronized (t.seated)
		{
			t.seated.remove(s.account);
		}
		if (t.seated.isEmpty())
			t.game = null;
		else if (!t.started())
			changed(t);
	}

	/** Tells the phones seated at a waiting table who sits there now. */
	private void changed(Table t)
	{
		String line = "R " + block(t);
		for (Account a : t.players())
			if (a.session != null)
				a.session.send(line);
	}

	private String start(Session s)
	{
		Table t = s.table;
		if (t == null || t.started())
			return "RUNERR|";
		List<Account> players = t.players();
		if (players.size() < MIN_PLAYERS || players.get(0) != s.account)
			return "RUNERR|";
		TableGame game = t.channel.equals("CQ") ? new CqGame() : t.channel.equals("SM") ? new SmGame() : new CnGame();
		t.game = game;
		for (Account a : players)
			if (a.session != null)
				a.session.send("S");
		synchronized (t)
		{
			game.start(t);
		}
		return "OK|";
	}

	private Table freeTable(Room room)
	{
		Table best = null;
		for (Table t : room.tables)
		{
			int n = t.seated.size();
			if (!t.started() && n < room.seats && (best == null || n > best.seated.size()))
				best = t;
		}
		return best;
	}

	private String search(Session s, String cmd, String text)
	{
		String q = cmd + " " + text;
		s.offset = q.equals(s.query) ? s.offset + 5 : 0;
		s.query = q;
		List<Account> found = new ArrayList<Account>();
		for (Account a : accounts.values())
		{
			if (text.length() > 0 && (cmd.equals("FINDPHONE") ? a.account.equals(text) : a.nickname.contains(text)))
				found.add(a);
		}
		if (s.offset >= found.size())
			s.offset = 0;
		List<Account> page = found.subList(s.offset, Math.min(found.size(), s.offset + 5));
		StringBuilder b = new StringBuilder("OK|").append(page.size()).append('|');
		for (Account a : page)
			b.append(row(a)).append('|');
		return b.toString();
	}

	/** The table block: min players|max players (exclusive)|n|players in seat order. */
	private String block(Table t)
	{
		if (t == null)
			return MIN_PLAYERS + "|" + MIN_PLAYERS + "|0|";
		List<Account> p = t.players();
		StringBuilder b = new StringBuilder().append(MIN_PLAYERS).append('|').append(t.room.seats + 1).append('|')
				.append(p.size()).append('|');
		for (Account a : p)
			b.append(row(a)).append('|');
		return b.toString();
	}

	/** A player: userId account nickname head gender birthday region score game tableIndex playing. */
	private String row(Account a)
	{
		Session s = a.session;
		Table t = s == null ? null : s.table;
		String game = s == null || s.channel == null ? null : gameNames.get(s.channel);
		return a.userId + "|" + a.account + "|" + a.nickname + "|" + a.headId + "|" + a.gender + "|" + a.birthday
				+ "|" + a.region + "|" + a.credits + "|" + (game == null ? "大厅" : game) + "|" + (t == null ? "" : "" + t.index) + "|"
				+ (t != null && t.started() ? 1 : 0);
	}

	private String roomRow(Room room)
	{
		int people = 0;
		for (Session o : sessions.values())
			if (o.room == room)
				people++;
		return room.name + "|" + room.tables.length + "|" + room.index + "|" + room.seats + "|" + people + "|"
				+ room.min + "|" + room.max;
	}

	/** The game list with each game's online count (players whose current game it is). */
	private String games()
	{
		List<String[]> list = readGames();
		StringBuilder b = new StringBuilder().append(list.size()).append('|');
		for (String[] g : list)
		{
			int online = 0;
			for (Session s : sessions.values())
				if (g[0].equals(s.channel))
					online++;
			b.append(g[0]).append('|').append(g[1]).append('|').append(g[2]).append('|').append(g[3]).append('|')
					.append(online).append('|').append(g[4]).append('|');
		}
		return b.toString();
	}

	/** Rows of the data file: code|name|version|download address or NULL|intro&update notice. */
	private List<String[]> readGames()
	{
		List<String[]> list = new ArrayList<String[]>();
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(new FileInputStream(gamesFile), StandardCharsets.UTF_8)))
		{
			for (String line; (line = in.readLine()) != null;)
			{
				String[] f = line.trim().split("\\|", 5);
				if (f.length == 5 && !line.startsWith("#"))
				{
					list.add(f);
					gameNames.put(f[0], f[1]);
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return list;
	}

	private Account byNickname(String nickname)
	{
		for (Account a : accounts.values())
			if (a.nickname.equals(nickname))
				return a;
		return null;
	}

	private static int channel(String code)
	{
		return Arrays.asList(CHANNELS).indexOf(code);
	}

	private static int number(String s)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	private static String time()
	{
		return new java.text.SimpleDateFormat("MM-dd HH:mm").format(new java.util.Date());
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
