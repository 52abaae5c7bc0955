/*
 * Checks Bluff's chat between the phone and one bot. Key '0' opens and closes the chat log, and
 * the right soft key opens `ChatView`, whose confirm returns to the game and sends the line to the
 * bot. A line sent by the bot with TALKTABLE comes back into the same `chatLines` vector. Both
 * lines are stored as nickname, full-width colon, text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Bluff's chat: the right soft key opens the input, the text reaches every phone; key 0 opens and closes the chat log, UP in an empty log stays on its top. */
public class CnChatTest
{
	@Test
	public void chatAndChatLog() throws Exception
	{
		CnTable t = CnTable.open(1);
		try
		{
			Phone p = t.phone;
			t.waitScreen(1);
			// Opening the empty log and pressing UP must leave the scroll at 0.
			p.keys('0', p.UP);
			assertEquals(0, t.get("chatScroll"));
			p.key('0');
			p.key(Phone.RIGHT_SOFT);
			Phone.waitFor("the chat input", () -> Phone.current() instanceof ChatView);
			p.text(0, "你好");
			p.command("确定");
			Phone.waitFor("the game again", () -> Phone.current() == t.game);
			assertEquals("T me：你好", t.await(0, "T "));
			assertEquals("OK|", t.send(0, "TALKTABLE+" + TextCodec.encode("吹吧")));
			// The vector is fetched once, and its size is polled, so the wait relies on the canvas
			// adding to this same object.
			Vector<?> log = (Vector<?>) t.get("chatLines");
			Phone.waitFor("both lines in the chat log", () -> log.size() == 2);
			assertEquals("me：你好", log.elementAt(0));
			assertEquals("bot1：吹吧", log.elementAt(1));
			p.key('0');
			assertTrue((Boolean) t.get("chatOpen"));
			// A second '0' closes the log.
			p.key('0');
			assertFalse((Boolean) t.get("chatOpen"));
		}
		finally
		{
			t.close();
		}
	}
}
