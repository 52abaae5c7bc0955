/*
 * Bundles a user's key presses from one hall screen to the next. Each step returns only once the
 * hall's private state number or current screen shows it arrived, so tests can chain steps without
 * sleeps. Rows and tables are picked by pressing DOWN or RIGHT until the hall's selectedRow
 * matches.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Form;

/**
 * The hall's network jobs as a user walks them on the phone.
 */
final class Steps
{
	private Steps()
	{
	}

	static int state(Phone p)
	{
		return (Integer) Phone.get(p.hall, "state");
	}

	/** Waits for the main menu to take keys (its slide-in over). */
	static void mainMenu(Phone p)
	{
		p.waitState(8);
		Phone.waitFor("the menu's slide-in", () -> (Integer) Phone.get(p.hall, "introFrames") < 1);
	}

	/** From the main menu: row 0 login or row 1 register, through the connecting screen to the form. */
	static Form menuForm(Phone p, int row, int formState)
	{
		mainMenu(p);
		while ((Byte) Phone.get(p.hall, "selectedRow") != row)
			p.key(p.DOWN);
		p.key(p.FIRE);
		// Passing null as old accepts any form, since none was showing before.
		return newForm(p, formState, null);
	}

	/** Waits for a form (not old) while the hall is at that state. */
	static Form newForm(Phone p, int formState, Form old)
	{
		// A form other than old is required, so a stale form can't meet the wait while the hall is
		// back at the same state after an error.
		Phone.waitFor("form " + formState, () -> Phone.current() instanceof Form && Phone.current() != old
				&& state(p) == formState);
		return (Form) Phone.current();
	}

	/** Logs in through the form; with ok the game list shows. */
	static void login(Phone p, String account, String password, boolean ok)
	{
		Form form = menuForm(p, 0, 30);
		p.text(0, account);
		p.text(1, password);
		Phone.command(form, "确定");
		if (ok)
			p.waitState(35);
	}

	/** From the game list: picks the game by its code, through its help (97) to the mode menu (100). */
	static void pickGame(Phone p, String code)
	{
		p.waitState(35);
		// Each servers row holds the game's code in column 0, so the code in the selected row is
		// compared.
		while (!((String[][]) Phone.get(p.hall, "servers"))[(Byte) Phone.get(p.hall, "selectedRow")][0].equals(code))
			p.key(p.DOWN);
		p.key(p.FIRE);
		p.waitState(97);
		p.key(Phone.RIGHT_SOFT);
		p.waitState(100);
	}

	/** From the mode menu: the room list, then that room's tables (108). */
	static void enterRoom(Phone p, int room)
	{
		p.key(p.DOWN);
		p.key(p.FIRE);
		p.waitState(105);
		for (int i = 0; i < room; i++)
			p.key(p.DOWN);
		p.key(p.FIRE);
		p.waitState(108);
	}

	/** On the tables screen: sits at that table. */
	static void sit(Phone p, int table)
	{
		while ((Byte) Phone.get(p.hall, "selectedRow") != table)
			p.key(p.RIGHT);
		p.key(Phone.SELECT);
	}

	/** Waits for the player grid (109) showing n players. */
	static void grid(Phone p, int players)
	{
		Phone.waitFor("the table with " + players + " players", () -> state(p) == 109
				&& Phone.get(p.hall, "roomPlayers") != null
				&& ((PlayerRecord[]) Phone.get(p.hall, "roomPlayers")).length == players);
	}

	/** Waits until the hall has no request out and no reply left to apply, and a frame has passed. */
	static void settled(Phone p)
	{
		Phone.waitFor("the replies applied", () -> ((Vector<?>) Phone.get(p.hall.connector, "replies")).isEmpty()
				&& !(Boolean) Phone.get(p.hall.connector, "working"));
		int tick = (Integer) Phone.get(p.hall, "tick");
		// Waiting until tick exceeds its first reading by two means at least one whole frame ran
		// after the replies were applied, not only the end of a frame already under way.
		Phone.waitFor("a frame", () -> (Integer) Phone.get(p.hall, "tick") > tick + 1);
	}

	static String error(Phone p)
	{
		// Blocks until state 205, the error screen, then reads the message the hall set for it.
		p.waitState(205);
		return (String) Phone.get(p.hall, "errorMessage");
	}
}
