/*
 * Carries all hall traffic to the server over HTTP POST using three kinds of threads. The hall
 * thread calls post(code) to queue a request and post(-1) once per frame to apply one reply. A
 * worker thread, started when needed, sends queued requests in order and queues their replies.
 * After login, a poll thread fetches pushed messages. Incrementing generation at game start makes
 * apply drop replies to earlier requests. A game start seen by the poll thread is handed to the
 * hall thread through startState and claimStart, and the poll thread runs it itself if the hall
 * thread does not.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 大厅与游戏服务器的连接
 * <p>
 * 请求: POST 表单 c=命令+参数 (参数经 TextCodec.encode), 登录后加 &s=会话号; 应答为 UTF-8 文本, 以 '|' 分隔,
 * 第一段是状态 (OK 或错误码). 大厅的请求在工作线程上按顺序发出, 应答由大厅线程的 post(-1) 每帧取一个填入界面数据.
 * 登录后另有线程轮询 (c=DL), 应答每行一条消息: S 本桌游戏开始, G 游戏数据, T 本桌聊天, B 喇叭, R 本桌变化.
 */
final class HallConnection implements Runnable
{
	private static final int POLL_DELAY = 300; // 轮询间隔 (毫秒)

	boolean loggedIn; // 已登录

	private final BaseCanvas hall;

	/**
	 * Each entry holds the command text built at post time, so later changes to session or
	 * selection do not alter a queued request.
	 */
	private final Vector requests = new Vector(); // {code, 命令, payload, 代}

	private final Vector replies = new Vector(); // {code, 应答, payload, 代, 结果}

	private boolean working; // 工作线程在运行

	private int generation; // 游戏开始时加一, 丢弃之前发出的请求的应答

	private volatile String token; // 登录得到的会话号

	/**
	 * Each poll thread keeps the id it started with and exits once this differs. It is incremented
	 * by login, logout, disconnect and stopPoll.
	 */
	private volatile int pollGeneration; // 轮询线程的编号, 变化时旧线程退出

	/**
	 * While false, the poll loop skips the DL request but keeps sleeping and rechecking.
	 */
	private volatile boolean waiting = true; // false: 游戏在本地阶段, 轮询暂停

	private boolean connecting; // 请求 2 已发出

	private boolean connectFailed; // 请求 2 失败, 等离开开机画面再报错

	private volatile int startState; // 游戏开始: 0 无, 1 等大厅线程处理, 2 处理中

	/**
	 * Written by the poll thread on R messages and by apply on the hall thread; only refreshRoom
	 * copies it into the hall.
	 */
	private PlayerRecord[] tablePlayers; // 最近的本桌数据

	private int tableMin, tableMax;

	private volatile boolean tableChanged; // 轮询收到本桌变化

	HallConnection(BaseCanvas hall)
	{
		this.hall = hall;
	}

	/**
	 * 发出大厅请求 code (在大厅线程上组成命令); -1 处理一个已完成的应答
	 */
	void post(int code, Object payload)
	{
		if (code >= 0)
		{
			// Setting connecting before queuing makes connect() refuse a second VER while one is
			// in flight; applying the code 2 reply clears it.
			if (code == 2)
				connecting = true;
			if (code == 34)
				pollGeneration++; // 注销前停止轮询, 免得它先收到 NOTLOG
			synchronized (requests)
			{
				// The command is built now, on the hall thread, because command() reads hall
				// fields such as selectedRoom, channel and session.
				requests.addElement(new Object[] { new Integer(code), command(code, payload), payload,
						new Integer(generation) });
				// working is tested and set under the same lock that run() holds when it clears
				// working and exits, so at most one worker runs and no queued entry is left
				// without one.
				if (!working)
				{
					working = true;
					new Thread(this).start();
				}
			}
			return;
		}
		// A pending game start takes this frame ahead of any queued reply.
		if (claimStart())
		{
			beginGame();
			return;
		}
		Object[] r = null;
		synchronized (replies)
		{
			if (!replies.isEmpty())
			{
				r = (Object[]) replies.elementAt(0);
				replies.removeElementAt(0);
			}
		}
		if (r != null)
		{
			// Replies tagged with an older generation are dropped unapplied, for example a TABLE
			// reply requested before the game started.
			if (((Integer) r[3]).intValue() == generation)
				apply(((Integer) r[0]).intValue(), (String) r[1], r[2], r[4]);
		}
		else if (connectFailed && hall.state != 0)
		{
			// The connect failure is raised only on a frame with no reply waiting and once the
			// hall has left screen 0. The flag is cleared so it is raised once.
			connectFailed = false;
			MessageSource.getInstance().setError("无法连接服务器", "NETERR");
		}
		else if (hall.state == 5)
		{
			// On screen 5 every idle frame calls connect again; connect does nothing while
			// connected or while a VER is in flight.
			connect();
		}
		else if (tableChanged && hall.state == 109)
		{
			// tableChanged stays set until refreshRoom clears it, so every idle frame on screen
			// 109 raises this switch again until then.
			hall.lastCode = 35;
			hall.targetScreen = 109;
			hall.pendingSwitch = true;
		}
	}

	/**
	 * 连接服务器 (请求 2, 结果见 connected)
	 */
	void connect()
	{
		if (!hall.connected && !connecting)
			post(2, "");
	}

	/**
	 * 本地注销并停止轮询 (服务器上的会话在后台注销)
	 */
	void disconnect()
	{
		// Local state is cleared and the poll thread stopped before the logout goes out on its own
		// thread, so the caller never waits on the network and the reply is ignored.
		loggedIn = false;
		pollGeneration++;
		if (token != null)
		{
			final String command = "c=LOGOUT&s=" + token;
			// With the token gone, request() answers "NOTLOG|" and the worker sends commands
			// without the session suffix.
			token = null;
			new Thread()
			{
				public void run()
				{
					exchange(command);
				}
			}.start();
		}
	}

	/**
	 * 大厅休眠 (游戏进行中): 释放大厅的列表, 保留会话和轮询
	 */
	void release()
	{
		// Only list data is dropped; the session, token, poll thread, roomPlayers, searchResults
		// and scores stay.
		hall.servers = null;
		hall.rooms = null;
		hall.inbox = null;
		hall.pendingPlayers = null;
		hall.tables = null;
		hall.priceInfo = null;
		hall.lastResult = null;
	}

	/**
	 * 把最近的本桌数据填入界面 (界面 109)
	 */
	void refreshRoom()
	{
		tableChanged = false;
		hall.roomPlayers = tablePlayers;
		hall.minCount = tableMin;
		hall.maxCount = tableMax;
	}

	/**
	 * 游戏的请求: 以当前登录的玩家发送, 返回应答, 不返回 null
	 */
	String request(String command)
	{
		// The token is read once, so the null check and the appended value agree even if another
		// thread clears it meanwhile.
		String t = token;
		if (t == null)
			return "NOTLOG|";
		String reply = exchange(command + "&s=" + t);
		// A null exchange result (failure or a non-200 status) becomes "ERR|", which poll counts
		// toward its failure limit.
		return reply == null ? "ERR|" : reply;
	}

	void setWaiting(boolean waiting)
	{
		this.waiting = waiting;
	}

	/**
	 * 工作线程: 按顺序发出大厅的请求
	 */
	public void run()
	{
		while (true)
		{
			Object[] q;
			synchronized (requests)
			{
				// The worker exits under the requests lock, so a post that runs after this sees
				// working false and starts a new worker.
				if (requests.isEmpty())
				{
					working = false;
					return;
				}
				q = (Object[]) requests.elementAt(0);
				requests.removeElementAt(0);
			}
			int code = ((Integer) q[0]).intValue();
			String reply = "OK|";
			Object value = null;
			// Code 62 loads music locally: q[2] is a resource path, and a missing resource or a
			// player error yields "MUSICERR|" with a null value. Entries with a null command, such
			// as 99, keep the default "OK|" without any network use.
			if (code == 62)
			{
				try
				{
					InputStream in = getClass().getResourceAsStream((String) q[2]);
					value = in == null ? null : Manager.createPlayer(in, "audio/midi");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if (value == null)
					reply = "MUSICERR|";
			}
			else if (q[1] != null)
			{
				// Before login there is no token, so commands such as VER and REG go without the
				// session suffix.
				String t = token;
				reply = exchange(t == null ? (String) q[1] : q[1] + "&s=" + t);
			}
			synchronized (replies)
			{
				// reply is null here when the exchange failed; apply treats that as NETERR.
				replies.addElement(new Object[] { q[0], reply, q[2], q[3], value });
			}
		}
	}

	/**
	 * 请求的命令 (null: 不需要服务器)
	 */
	private String command(int code, Object payload)
	{
		GameSettings s = hall.session;
		// Only String payloads are encoded; any other payload leaves text empty.
		String text = payload instanceof String ? enc((String) payload) : "";
		String game = RoomService.currentChannel();
		switch (code)
		{
		case 2:
			return "c=VER";
		case 5:
		{
			GameSettings r = (GameSettings) payload; // 注册表单把密码放在 account 里
			return "c=REG+" + enc(r.nickname) + "+" + enc(r.account) + "+" + r.gender + "+" + r.headId;
		}
		case 18:
			return "c=SAVEINFO+" + enc(s.nickname) + "+" + enc(s.headId) + "+" + enc(s.gender) + "+"
					+ enc(s.birthday) + "+" + enc(s.password) + "+" + enc(s.region);
		case 22:
			return "c=LOGIN+" + enc(s.account) + "+" + enc(s.password);
		case 26:
			return "c=LIST";
		case 28:
			return "c=ROOMS+" + game;
		case 30:
			return "c=ENTER+" + game + "+" + hall.selectedRoom[2];
		case 32:
			return "c=TABLES";
		case 33:
			return "c=FINDPHONE+" + text;
		case 34:
			return "c=LOGOUT";
		case 35:
			return "c=TABLE";
		case 38:
			return "c=START";
		case 42:
			return "c=SIT+" + s.tableId;
		case 43:
			return "c=AUTO+" + game;
		case 44:
			return "c=AUTOSEAT";
		case 46:
			return "c=LEAVE";
		case 48:
			return "c=SPEAK+" + text;
		case 53:
			return "c=GSPEAK+" + text;
		case 58:
			return "c=RSPEAK+" + text;
		case 59:
			return "c=FINDNICK+" + text;
		case 65:
			return "c=INFO+" + text;
		case 70:
			return "c=MAIL";
		case 75:
			// The channel is appended only when RoomService reports one.
			return "c=POINTS+" + text + (game == null ? "" : "+" + game);
		case 80:
			return "c=EXPOINT+" + hall.channel + "+" + text;
		case 85:
			return "c=EXCREDIT+" + hall.channel + "+" + text;
		case 90:
			return "c=RATE+" + text;
		default: // 62 音乐在本地载入, 99 打开注册表单
			return null;
		}
	}

	private static String enc(String s)
	{
		return s == null ? "" : TextCodec.encode(s);
	}

	/**
	 * 在大厅线程上把应答填入界面数据
	 */
	private void apply(int code, String reply, Object payload, Object value)
	{
		// lastCode is set before any early return, so screens see which request finished even on
		// failure.
		hall.lastCode = code;
		if (code == 34) // 注销总在本地完成
		{
			loggedOut();
			hall.pendingSwitch = true;
			return;
		}
		// A null reply, meaning the exchange failed, is treated as status NETERR with the message
		// given below.
		String[] f = reply == null ? new String[] { "NETERR" } : TextCodec.split(reply, '|', 0);
		if (code == 2)
		{
			connecting = false;
			// A VER failure raises no error here; post reports it later from connectFailed, once
			// the hall has left screen 0.
			connectFailed = !f[0].equals("OK");
		}
		if (!f[0].equals("OK"))
		{
			if (code != 2)
				MessageSource.getInstance().setError(reply == null ? "网络连接失败" : reply, f[0]);
			return;
		}
		switch (code)
		{
		case 2:
			hall.announcement = f[1];
			hall.serviceNumber = f[2];
			// VER reply layout: f[1] announcement, f[2] service number, f[3] game count, then 6
			// fields per game.
			hall.servers = rows(f, 3, 6);
			hall.connected = true;
			return; // 界面 5 自己等待 connected
		case 5:
			hall.session.password = ((GameSettings) payload).account;
			hall.session.account = f[1];
			PlayerRegistry.save();
			break;
		case 22:
			token = f[1];
			hall.session.userId = f[2]; // 游戏按此找到自己的座位
			loggedIn = true;
			hall.servers = null; // 重新取游戏列表 (在线人数)
			startPoll();
			break;
		case 26:
			hall.servers = rows(f, 1, 6);
			break;
		case 28:
			hall.rooms = rows(f, 1, 7);
			break;
		case 30:
			hall.session.roomName = f[1];
			break;
		case 32:
			hall.tables = rows(f, 1, 3);
			// The player count follows the table rows: 2 tables occupy f[2..7], so the count is
			// read from f[2 + 3*2] = f[8].
			hall.pendingPlayers = players(f, 2 + 3 * Integer.parseInt(f[1]));
			break;
		case 33:
		case 59:
			hall.searchResults = players(f, 1);
			break;
		case 35:
			table(f, 1);
			break;
		case 38:
			return; // 等待轮询送来游戏开始
		case 42:
		case 44:
			hall.session.tableId = f[1];
			table(f, 2);
			break;
		case 43:
			hall.selectedRoom = new String[7];
			// AUTO reply layout: seven room fields f[1..7], the table id at f[8], and the table
			// data from f[9].
			System.arraycopy(f, 1, hall.selectedRoom, 0, 7);
			hall.session.roomName = f[1];
			hall.session.tableId = f[8];
			table(f, 9);
			break;
		case 46:
			tablePlayers = null;
			break;
		case 62:
			hall.music = (Player) value;
			break;
		case 65:
			hall.profile = player(f, 1);
			break;
		case 70:
			hall.inbox = rows(f, 1, 5);
			break;
		case 75:
			hall.scores = new String[] { f[1], f[2], f[3], f[4] };
			break;
		case 80:
		case 85:
			hall.lastResult = new String[] { f[1], f[2], f[3], f[4], f[5] };
			break;
		case 90:
			hall.priceInfo = new String[] { f[1], f[2], f[3] };
			break;
		case 99:
			return;
		default:
			break;
		}
		// Every successful code that leaves the switch through break raises the switch; 2, 38 and
		// 99 return without it.
		hall.pendingSwitch = true;
	}

	private void loggedOut()
	{
		loggedIn = false;
		token = null;
		pollGeneration++;
		tablePlayers = null;
	}

	/**
	 * 本桌数据: 最少人数|最多人数(不含)|人数|玩家 ([0] 桌主)
	 */
	private void table(String[] f, int at)
	{
		// For fields "2|5|1|..." at at, min is 2, max is 5 (exclusive), and the player list starts
		// with count 1.
		tableMin = Integer.parseInt(f[at]);
		tableMax = Integer.parseInt(f[at + 1]);
		tablePlayers = players(f, at + 2);
	}

	/**
	 * f[at] 为行数, 其后每行 cols 段
	 */
	private static String[][] rows(String[] f, int at, int cols)
	{
		// For f[at] = "2" and cols 3, row 0 copies f[at+1..at+3] and row 1 copies f[at+4..at+6].
		String[][] rows = new String[Integer.parseInt(f[at])][cols];
		for (int i = 0; i < rows.length; i++)
			System.arraycopy(f, at + 1 + i * cols, rows[i], 0, cols);
		return rows;
	}

	/**
	 * f[at] 为人数, 其后每人 11 段: userId account nickname headId gender birthday region score gameName
	 * tableIndex playing
	 */
	private static PlayerRecord[] players(String[] f, int at)
	{
		PlayerRecord[] p = new PlayerRecord[Integer.parseInt(f[at])];
		for (int i = 0; i < p.length; i++)
			p[i] = player(f, at + 1 + i * 11);
		return p;
	}

	private static PlayerRecord player(String[] f, int at)
	{
		PlayerRecord p = new PlayerRecord();
		p.userId = f[at];
		p.account = f[at + 1];
		p.nickname = f[at + 2];
		p.headId = f[at + 3];
		p.gender = f[at + 4];
		p.birthday = f[at + 5];
		p.region = f[at + 6];
		p.score = f[at + 7];
		p.gameName = f[at + 8];
		p.tableIndex = f[at + 9];
		// Only the exact text "1" counts as playing.
		p.playing = f[at + 10].equals("1");
		return p;
	}

	private void startPoll()
	{
		// The new id makes any older poll thread exit, and waiting is reset so the new session
		// polls at once.
		final int id = ++pollGeneration;
		waiting = true;
		new Thread()
		{
			public void run()
			{
				poll(id);
			}
		}.start();
	}

	/**
	 * 轮询线程: 登录期间取服务器排队的消息并分发
	 */
	private void poll(int id)
	{
		// failures counts consecutive ERR replies; the third in a row stops polling, and any OK
		// resets the count.
		int failures = 0;
		while (id == pollGeneration)
		{
			// While waiting is false, no request is made and the loop only sleeps.
			String reply = waiting ? request("c=DL") : null;
			// Rechecked after the network call, which can take long, so a thread replaced
			// meanwhile dispatches nothing.
			if (id != pollGeneration)
				return;
			if (reply != null)
			{
				String[] lines = TextCodec.split(reply, '\n', 0);
				// The status is the first '|' field of the first line; the remaining lines are
				// messages.
				String status = TextCodec.split(lines[0], '|', 2)[0];
				if (status.equals("ERR"))
				{
					// The first two ERR replies in a row only skip this round's dispatch.
					if (++failures < 3)
						lines = new String[0];
					else
					{
						stopPoll("网络发生错误", "DLERR");
						return;
					}
				}
				else if (!status.equals("OK"))
				{
					// Any other status, such as NOTLOG, stops polling at once, with the whole
					// first line as the message.
					stopPoll(lines[0], status.equals("NOTLOG") ? status : "DLPROCESSERR1");
					return;
				}
				else
					failures = 0;
				for (int i = 1; i < lines.length; i++)
				{
					try
					{
						// A failing message is reported and the remaining lines are still
						// dispatched.
						dispatch(lines[i]);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						MessageSource.getInstance().setError("信息处理发生异常", "DLPROCESSERR2");
					}
				}
			}
			try
			{
				Thread.sleep(POLL_DELAY);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	private void stopPoll(String message, String code)
	{
		pollGeneration++;
		loggedIn = false;
		MessageSource.getInstance().setError(message, code);
	}

	private void dispatch(String line)
	{
		// kind is the first character, and text skips the first two characters, so a 5-character
		// line yields its last 3.
		char kind = line.length() > 0 ? line.charAt(0) : ' ';
		String text = line.length() > 2 ? line.substring(2) : "";
		GameEvents game = RoomService.current();
		if (kind == 'S')
		{
			// Polling is forced back on so the new game's data keeps arriving.
			waiting = true;
			synchronized (this)
			{
				// Set under the same monitor that claimStart uses, so the hall thread's post(-1)
				// can claim it.
				startState = 1;
			}
			// 由大厅线程进入休眠并开始游戏; 大厅线程不处理时 (已在休眠) 由本线程处理
			for (int i = 0; i < 100 && startState != 0; i++)
				sleep(50);
			// After roughly 5 seconds (100 × 50 ms) without the hall thread claiming the start,
			// this thread claims it. The lock in claimStart ensures only one of the two threads
			// runs beginGame.
			if (claimStart())
				beginGame();
			// Either way this thread waits until beginGame has finished, so the game's data lines
			// that follow reach it only after startGame.
			while (startState != 0)
				sleep(50);
		}
		else if (kind == 'G' && game != null)
			game.onServerData(text);
		else if (kind == 'T')
			MessageSource.getInstance().addChat(text);
		else if (kind == 'B')
			MessageSource.getInstance().addBroadcast(text);
		else if (kind == 'R')
		{
			// R lines carry table data from field 0, in the layout table() reads. The hall learns
			// of the change through tableChanged on its next idle frame.
			table(TextCodec.split(text, '|', 0), 0);
			tableChanged = true;
		}
	}

	private synchronized boolean claimStart()
	{
		// Only the move from 1 to 2 succeeds, and it happens under the lock, so exactly one caller
		// wins.
		if (startState != 1)
			return false;
		startState = 2;
		return true;
	}

	/**
	 * 本桌游戏开始: 大厅休眠, 当前游戏开始 (在把游戏数据交给它之前)
	 */
	private void beginGame()
	{
		try
		{
			// Incrementing generation and clearing replies discards every reply queued before the
			// game; clearing tableChanged and pendingSwitch stops a screen switch from following.
			generation++;
			synchronized (replies)
			{
				replies.removeAllElements();
			}
			tableChanged = false;
			hall.pendingSwitch = false;
			hall.unloadMedia();
			GameEvents game = RoomService.current();
			if (game != null)
				game.startGame();
		}
		finally
		{
			// Resetting startState in finally releases the poll thread's wait even when startGame
			// throws.
			synchronized (this)
			{
				startState = 0;
			}
		}
	}

	/**
	 * Interrupts are ignored so the wait loops in dispatch keep going.
	 */
	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			// 继续
		}
	}

	/**
	 * 一次 HTTP 请求, 失败时返回 null
	 */
	private static String exchange(String body)
	{
		HttpConnection c = null;
		InputStream in = null;
		OutputStream out = null;
		try
		{
			// The body is sent as UTF-8 with its byte length. Any exception or non-200 status
			// makes the method return null.
			byte[] data = body.getBytes("UTF-8");
			c = (HttpConnection) Connector.open(BaseCanvas.serverUrl);
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.setRequestProperty("Content-Length", Integer.toString(data.length));
			out = c.openOutputStream();
			out.write(data);
			out.close();
			out = null;
			if (c.getResponseCode() != HttpConnection.HTTP_OK)
				return null;
			in = c.openInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			// Reading stops when read returns 0 or -1.
			while ((n = in.read(buf)) > 0)
				bytes.write(buf, 0, n);
			return new String(bytes.toByteArray(), "UTF-8");
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			// Close errors are ignored.
			try
			{
				if (out != null)
					out.close();
				if (in != null)
					in.close();
				if (c != null)
					c.close();
			}
			catch (Exception e)
			{
				// 已关闭
			}
		}
	}
}
