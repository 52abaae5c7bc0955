/*
 * Drives the Ambush phone against one bot through its chat. Key '0' toggles the chat history, and
 * the right soft key opens the input form, whose confirm refuses an empty text. A sent line
 * reaches the bot's poll as a T record, and the bot's TALKTABLE line reaches the phone's ticker
 * once the phone polls again. A full round is then played out so that the history, reopened at the
 * next layout, lists both lines numbered.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

/** Chat: the empty history says so, an empty text is refused, texts cross the table, key 0 shows them. */
public class AmbushChatTest
{
	private AmbushTable t;

	@After
	public void stop()
	{
		t.stop();
	}

	@Test
	public void chatBothWaysAndTheHistory() throws Exception
	{
		t = AmbushTable.open(1);
		Bot bob = t.bots[0];
		t.key('0');
		t.until("the chat history", () -> t.game.battleState == 10);
		// The history is a list of lines, so the brackets, commas and spaces of its `toString` are
		// stripped before comparing the message.
		assertEquals("您当前没有保存的聊天信息!", t.game.chatLines.toString().replaceAll("[\\[\\], ]", ""));
		t.key('0');
		t.until("back to the layout", () -> t.game.battleState == 0);
		t.key(Phone.RIGHT_SOFT);
		Phone.waitFor("the chat form", () -> Phone.current() instanceof Form);
		Form form = (Form) Phone.current();
		t.phone.command("确定");
		// The refusal is shown in the form's second item, and the form stays open.
		assertEquals("不能发空信息!", ((StringItem) form.get(1)).getText());
		t.phone.text(0, "你好");
		t.phone.command("确定");
		assertEquals("T me：你好", t.record(bob, "T "));
		assertEquals("OK|", bob.send("c=TALKTABLE hi"));
		t.timeUp(); // the phone polls again
		t.until("bob's line in the ticker", () -> String.valueOf(t.game.chatHistory[2]).contains("bot1：hi"));
		// Empty layouts from the bots and a win report bring the phone to its score table, and
		// SM-NEXT then starts the layout again.
		t.bots("c=SM-ME+");
		t.until("the report is awaited", () -> t.game.lobbyState == 3);
		t.bots("c=SM-WINLOSE+1");
		t.until("the score table", () -> t.game.battleState == 8 && t.game.screenState == 1);
		t.key(Phone.RIGHT_SOFT);
		t.bots("c=SM-NEXT");
		t.layout();
		t.key('0');
		t.until("the chat history", () -> t.game.battleState == 10);
		String history = String.join("", t.game.chatLines);
		// History entries are numbered in arrival order: the phone's own line first, then bot1's.
		assertTrue(history, history.contains("1:me：你好。") && history.contains("2:bot1：hi。"));
	}
}
