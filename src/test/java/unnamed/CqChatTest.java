/*
 * Checks table chat in rock-paper-scissors once a bet of 10 is agreed. Key '0' toggles the chat
 * log. The phone sends a line through the chat form, and the bot sends one back with TALKTABLE.
 * Every key press waits through CqTable.key until the game has taken it, so the field reads that
 * follow see its effect.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** Rock-paper-scissors, chat: the right soft key opens the input, the text reaches both phones; key 0 opens and closes the log, UP in an empty log stays on its top. */
public class CqChatTest
{
	@Test
	public void chatBothWaysAndTheLog() throws Exception
	{
		CqTable t = CqTable.open();
		try
		{
			Phone p = t.phone;
			t.agree(10);
			t.key('0', "the empty log opens", () -> (Boolean) t.get("chatOpen"));
			// lastKey turning to 100 is taken as proof that UP was handled. chatScroll must stay 0
			// because an empty log has nothing to scroll.
			t.key(p.UP, "UP taken", () -> (Integer) t.get("lastKey") == 100);
			assertEquals(0, t.get("chatScroll"));
			t.key('0', "the log closes", () -> !(Boolean) t.get("chatOpen"));
			p.key(Phone.RIGHT_SOFT);
			Phone.waitFor("the chat input", () -> Phone.current() instanceof MenuScreen);
			p.text(0, "出石头");
			p.command("确定");
			Phone.waitFor("the game again", () -> Phone.current() == t.game);
			assertEquals("T me：出石头", t.bot.await("T "));
			// The bot's text is encoded with TextCodec before it goes into the request.
			assertEquals("OK|", t.bot.send("c=TALKTABLE+" + TextCodec.encode("不怕")));
			Vector<?> log = (Vector<?>) t.get("chatLines");
			// The log keeps each line as name, a full-width colon, then the text, without the "T "
			// prefix the bot sees.
			Phone.waitFor("both lines in the log", () -> log.contains("me：出石头") && log.contains("bot：不怕"));
			t.key('0', "the log opens", () -> (Boolean) t.get("chatOpen"));
			t.key('0', "the log closes", () -> !(Boolean) t.get("chatOpen"));
			assertEquals(1, t.screen());
		}
		finally
		{
			t.close();
		}
	}
}
