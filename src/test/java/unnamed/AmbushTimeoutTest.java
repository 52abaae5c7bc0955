/*
 * Checks that a timed-out table returns the phone to the hall without killing any thread. A
 * default handler records any uncaught exception from any thread. The layout is ended and the
 * canvas is pushed into its timed-out state, and after the hall screen appears, a short wait
 * leaves time for a late failure before the test checks that none was recorded.
 */
package unnamed;

import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

/** A table that timed out on the waiting screen goes back to the hall, and the game's thread lives on. */
public class AmbushTimeoutTest
{
	private AmbushTable t;

	@After
	public void stop()
	{
		t.stop();
	}

	@Test
	public void timedOutBackToTheHall() throws Exception
	{
		Throwable[] died = new Throwable[1];
		// The handler catches exceptions on threads other than the test's own, such as the
		// canvas's frame loop.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died[0] = e);
		t = AmbushTable.open(1);
		t.timeUp();
		t.game.frameCounter = 501; // timed out, and no reply to its quit 50 s on
		t.game.lobbyState = 6;
		Phone.waitFor("back in the hall", () -> Phone.current() instanceof GameHallCanvas);
		// The wait lets an exception thrown after the screen change reach the handler.
		Phone.sleep(500);
		assertNull(died[0]);
	}
}
