/*
 * Builds test tables with one GameServer.Room and seats plain Accounts on them, each with its own
 * GameServer.Session. The session's lines collect what the game pushes, which pushed() reads and
 * clears.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Players seated at a table of the stand-in server, for the table games' rule tests. */
final class Seats
{
	private Seats()
	{
	}

	static Table table(String channel, int seats)
	{
		// Builds a room with a single table of the given seat count and returns that table.
		return new GameServer.Room(channel, 0, new String[] { "新手房", "1", "0", "0" }, seats).tables[0];
	}

	static Account sit(Table table, String number, String nickname, String head, String gender)
	{
		Account p = new Account();
		p.account = p.userId = number;
		p.nickname = nickname;
		p.headId = head;
		p.gender = gender;
		p.region = "";
		// Each account gets its own session, keyed by its number, whose lines collect the records
		// pushed to that phone.
		p.session = new GameServer.Session(number, p);
		table.seated.add(p);
		return p;
	}

	/** The game records pushed to that phone since the last look. */
	static List<String> pushed(Account p)
	{
		List<String> out = new ArrayList<String>();
		for (String line : p.session.lines)
			out.add(line.substring(2));
		// Clearing the lines makes each call return only records pushed since the previous call.
		p.session.lines.clear();
		return out;
	}

	static List<String> list(String... records)
	{
		// List.equals compares by content, so this fixed-size list can be checked against the
		// ArrayList from pushed().
		return Arrays.asList(records);
	}
}
