/*
 * One-line chat input form for BluffDiceCanvas. The text field accepts at most 15 characters. OK
 * with non-blank text queues that text on the canvas and shows the canvas again, and Cancel only
 * shows the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Chat input of BluffDiceCanvas: one line of text. OK hands the raw text to the canvas, which
 * encodes and sends it; the line comes back through the chat messages, so nothing is echoed here.
 */
public final class ChatView extends Form implements CommandListener {
	private BluffDiceCanvas canvas;
	private TextField field;
	private Command okCommand;
	private Command cancelCommand;
	private StringItem warning;

	public ChatView(BluffDiceCanvas canvas) {
		super("\u8f93\u5165\u804a\u5929\u4fe1\u606f");
		this.canvas = canvas;
		field = new TextField("\u8bf7\u8f93\u5165\u804a\u5929\u4fe1\u606f(\u957f\u5ea6\u572815\u4e2a\u6c49\u5b57\u4ee5\u5185)", null, 15, TextField.ANY);
		okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
		cancelCommand = new Command("\u53d6\u6d88", Command.CANCEL, 2);
		append(field);
		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			String text = field.getString();
			// Null or whitespace-only text counts as empty. The warning item is appended on the
			// first refusal only and stays for later refusals, while the form stays up.
			if (text == null || text.trim().length() == 0) {
				// Empty text is refused; the form stays open.
				if (warning == null) {
					warning = new StringItem(null, "\u4e0d\u80fd\u53d1\u7a7a\u4fe1\u606f!");
					append(warning);
				}
				return;
			}
			// The untrimmed text is passed on; trim is used only for the emptiness test.
			canvas.queueRequest(text);
			canvas.showCanvas();
		} else if (c == cancelCommand) {
			canvas.showCanvas();
		}
	}
}
