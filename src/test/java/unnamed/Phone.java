/*
 * Launches the suite's MIDlet in MicroEmulator's headless mode from a temporary JAD, waits for the
 * hall canvas and keeps it. Tests then work the phone from outside: keys go to the canvas's
 * protected handlers by reflection, commands fire straight at a screen's listener, and the hall's
 * private fields are read and written by name. Every wait polls every 50 ms for up to 20 seconds
 * and fails the test with an AssertionError.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import hall2.YellzoneGame;

/**
 * The suite on MicroEmulator's headless device in this JVM (one phone a JVM), with its server setting
 * pointing at the given loopback port.
 */
final class Phone
{
	/**
	 * These raw codes are used as they are, while the game-action keys below are asked of the
	 * canvas, because their codes depend on the device.
	 */
	static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, SELECT = -20;

	final int UP, DOWN, LEFT, RIGHT, FIRE;

	final GameHallCanvas hall;

	private Phone(GameHallCanvas hall)
	{
		this.hall = hall;
		UP = hall.getKeyCode(Canvas.UP);
		DOWN = hall.getKeyCode(Canvas.DOWN);
		LEFT = hall.getKeyCode(Canvas.LEFT);
		RIGHT = hall.getKeyCode(Canvas.RIGHT);
		FIRE = hall.getKeyCode(Canvas.FIRE);
	}

	static Phone start(int serverPort) throws IOException
	{
		// A new file is written on each call, so Server-URL names this test's server port; the
		// file is removed when the JVM exits.
		File jad = File.createTempFile("yellzone", ".jad");
		jad.deleteOnExit();
		try (FileWriter out = new FileWriter(jad))
		{
			out.write("MIDlet-1: YellzoneGame,,hall2.YellzoneGame\nMIDlet-Name: YellzoneGame\nMIDlet-Vendor: Yellzone\n"
					+ "MIDlet-Version: 1.0.7\nServer-URL: http://127.0.0.1:" + serverPort + "/\n");
		}
		// The system class loader keeps the MIDlet's classes the same as the test's, so the
		// instanceof checks and GameHallCanvas casts here can succeed.
		Headless.main(new String[] { "--appclassloader", "system", "--device", "device/device.xml",
				"--propertiesjad", jad.getPath(), "hall2.YellzoneGame" });
		// The one-element array lets the lambda hand back the canvas; the wait ends on the first
		// poll that finds the hall current.
		Phone[] phone = new Phone[1];
		waitFor("the hall is shown", () -> {
			Displayable d = current();
			if (d instanceof GameHallCanvas)
				phone[0] = new Phone((GameHallCanvas) d);
			return phone[0] != null;
		});
		return phone[0];
	}

	/** The screen the phone shows (null once the MIDlet has ended). */
	static Displayable current()
	{
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		return midlet instanceof YellzoneGame ? Display.getDisplay(midlet).getCurrent() : null;
	}

	static boolean ended()
	{
		return !(MIDletBridge.getCurrentMIDlet() instanceof YellzoneGame);
	}

	/** Presses and releases a key on the current canvas, held long enough for a game's frame to see it. */
	void key(int code)
	{
		// The screen is read once, so the release goes to the same screen as the press even if the
		// press changes screens.
		Displayable d = current();
		invoke(d, "keyPressed", code);
		sleep(150);
		invoke(d, "keyReleased", code);
		sleep(100);
	}

	void keys(int... codes)
	{
		for (int code : codes)
			key(code);
	}

	/** Sets the text of the current form's item. */
	void text(int item, String value)
	{
		((TextField) ((Form) current()).get(item)).setString(value);
	}

	/** Fires the current screen's command with this label. */
	void command(String label)
	{
		command(current(), label);
	}

	/** Fires a command of this screen (an Alert may be showing over it). */
	static void command(Displayable d, String label)
	{
		// The first command with that label is used, and its listener runs on the test thread, not
		// the emulator's event thread.
		Vector<?> commands = (Vector<?>) call(Displayable.class, d, "getCommands");
		for (Object c : commands)
			if (((Command) c).getLabel().equals(label))
			{
				((CommandListener) call(Displayable.class, d, "getCommandListener")).commandAction((Command) c, d);
				return;
			}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/** Waits up to 20 seconds for the condition. */
	static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting until " + what);
			sleep(50);
		}
	}

	/** Waits until the hall shows this screen. */
	void waitState(int state)
	{
		// The state in the message is read when the wait begins. The wait also needs the hall
		// itself to be current, so an alert or form over it keeps the wait going.
		waitFor("hall state " + state + " (now " + get(hall, "state") + ")",
				() -> current() == hall && (Integer) get(hall, "state") == state);
	}

	static Object get(Object o, String name)
	{
		try
		{
			Field f = field(o.getClass(), name);
			return f.get(o);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static void set(Object o, String name, Object value)
	{
		try
		{
			field(o.getClass(), name).set(o, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException
	{
		// Searches from the object's class upward, so a private field declared in a superclass is
		// found, and a field of the same name in a subclass wins.
		for (; c != null; c = c.getSuperclass())
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
				// look in the superclass
			}
		throw new NoSuchFieldException(name);
	}

	private static void invoke(Object o, String name, int arg)
	{
		try
		{
			// The method is looked up on Canvas, where both handlers are declared, and invoked on
			// the object, so the game canvas's override runs.
			Method m = Canvas.class.getDeclaredMethod(name, int.class);
			m.setAccessible(true);
			m.invoke(o, arg);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	private static Object call(Class<?> c, Object o, String name)
	{
		try
		{
			Method m = c.getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(o);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
