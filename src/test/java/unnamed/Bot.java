/*
 * Plays a second player over HTTP. `register` creates the account and `login` stores the session
 * token, which `send` appends to every later request. `sit` chains login, ENTER and SIT, and
 * checks each reply. `poll` fetches the records queued for this player with c=DL and appends them
 * to `lines`, which `await` scans with its own cursor. Every failure becomes an `AssertionError`.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The second phone at a table: a plain HTTP client of the stand-in server, speaking the hall's
 * protocol (c=COMMAND+args, &s=session; replies '|'-separated, the poll's lines one a row).
 */
final class Bot
{
	final String account, password;

	private final int port;

	private String token;

	/** Every line the poll has delivered so far. */
	final List<String> lines = new ArrayList<String>();

	private Bot(int port, String account, String password)
	{
		this.port = port;
		this.account = account;
		this.password = password;
	}

	/** A new account with this nickname and password. */
	static Bot register(int port, String nickname, String password)
	{
		// The nickname is encoded with `TextCodec` so that non-ASCII names survive the request.
		String[] f = post(port, "c=REG+" + TextCodec.encode(nickname) + "+" + password + "+0+1").split("\\|");
		if (!f[0].equals("OK"))
			throw new AssertionError("register " + nickname + ": " + f[0]);
		// The reply's second field is the account that was assigned, and later logins use it
		// instead of the nickname.
		return new Bot(port, f[1], password);
	}

	/** The reply to the login (OK|token, FAIL, ALREADY). */
	String login()
	{
		String reply = post(port, "c=LOGIN+" + account + "+" + password);
		if (reply.startsWith("OK|"))
			token = reply.split("\\|")[1];
		return reply;
	}

	/** A logged-in request; the whole reply. */
	String send(String c)
	{
		return post(port, c + "&s=" + token);
	}

	/** Logs in, picks the game's room and sits at that table. */
	Bot sit(String game, int room, int table)
	{
		check(login());
		check(send("c=ENTER+" + game + "+" + room));
		check(send("c=SIT+" + table));
		return this;
	}

	/**
	 * The cursor only moves forward, so a line that `await` has skipped is never matched again.
	 */
	private int seen; // lines already looked at by await

	/** The next line starting with prefix, polling for it up to 20 s. */
	String await(String prefix)
	{
		// `await` polls every 100 ms for up to 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			while (seen < lines.size())
				if (lines.get(seen++).startsWith(prefix))
					return lines.get(seen - 1);
			poll();
			Phone.sleep(100);
		}
		throw new AssertionError("no line " + prefix + " in " + lines);
	}

	List<String> poll()
	{
		// The first line of the reply is the status, and each further line is one queued record.
		String[] r = send("c=DL").split("\n");
		check(r[0]);
		List<String> got = new ArrayList<String>();
		for (int i = 1; i < r.length; i++)
			got.add(r[i]);
		lines.addAll(got);
		return got;
	}

	static void check(String reply)
	{
		if (!reply.startsWith("OK|"))
			throw new AssertionError("reply " + reply);
	}

	static String post(int port, String body)
	{
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream())
			{
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = c.getInputStream())
			{
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				// Reading stops when `read` returns -1 at the end of the stream.
				for (int n; (n = in.read(buf)) > 0;)
					b.write(buf, 0, n);
				return new String(b.toByteArray(), StandardCharsets.UTF_8);
			}
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}
}
