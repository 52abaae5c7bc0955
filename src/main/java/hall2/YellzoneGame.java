/*
 * MIDlet that hosts the game hall. The first startApp stores the Server-URL application property
 * in the static server address, then builds the canvas and shows it. Later startApp calls,
 * pauseApp and destroyApp only pass resume, pause and quit on to that canvas.
 */
package hall2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameHallCanvas;

/**
 * 游戏大厅的 MIDlet
 */
public final class YellzoneGame extends MIDlet
{
	private GameHallCanvas hall;

	protected void startApp()
	{
		if (hall == null)
		{
			GameHallCanvas.serverUrl = getAppProperty("Server-URL");
			Display display = Display.getDisplay(this);
			hall = new GameHallCanvas(this, display);
			display.setCurrent(hall);
		}
		else
		{
			hall.resumeMedia();
		}
	}

	protected void pauseApp()
	{
		if (hall != null)
			hall.pauseMedia();
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		if (hall != null)
			hall.handleQuit();
	}

	public void exitHall()
	{
		notifyDestroyed();
	}
}
