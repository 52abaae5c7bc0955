/*
 * Chat input form for RockPaperScissorsGame. The text field accepts at most 15 characters. OK with
 * non-blank text passes the line to the game's appendChat and returns to the game, and Cancel only
 * returns.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * 猜拳游戏的聊天输入界面
 */
public final class MenuScreen extends Form implements CommandListener {

	private final RockPaperScissorsGame game;

	private final TextField chatField;

	private final Command cmdOk;

	private final Command cmdCancel;

	/** 空信息的提示, 只加一次 */
	private StringItem emptyWarning;

	public MenuScreen(RockPaperScissorsGame game) {
		super("输入聊天信息");
		this.game = game;
		this.chatField = new TextField("请输入聊天信息(长度在15个汉字以内)", null, 15, TextField.ANY);
		this.cmdOk = new Command("确定", Command.OK, 4);
		this.cmdCancel = new Command("取消", Command.CANCEL, 5);
		this.append(this.chatField);
		this.addCommand(this.cmdOk);
		this.addCommand(this.cmdCancel);
		this.setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == this.cmdOk) {
			String text = this.chatField.getString();
			// Whitespace-only text counts as empty. The warning is appended on the first refusal
			// only, and the form stays up.
			if (text == null || text.trim().length() < 1) {
				if (this.emptyWarning == null) {
					this.emptyWarning = new StringItem(null, "不能发空信息!");
					this.append(this.emptyWarning);
				}
				return;
			}
			// The untrimmed text is passed on; trim serves only the emptiness test.
			this.game.appendChat(text);
			this.game.returnToGame();
		} else if (command == this.cmdCancel) {
			this.game.returnToGame();
		}
	}
}
