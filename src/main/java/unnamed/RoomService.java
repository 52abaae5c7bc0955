/*
 * Holds the one current GameEvents and forwards channel, help text, pause and resume to it. When
 * nothing has been launched, these return null or "", or do nothing.
 */
package unnamed;

/**
 * 当前游戏
 */
public final class RoomService
{
	private static GameEvents game;

	private RoomService()
	{
	}

	/**
	 * 设置当前游戏，停止被替换的游戏的线程
	 */
	public static synchronized void launch(GameEvents newGame)
	{
		// Re-launching the same object keeps it running; only a different replacement has its
		// thread stopped.
		if (game != null && game != newGame)
			game.stopRunning();
		game = newGame;
	}

	public static synchronized GameEvents current()
	{
		return game;
	}

	public static String currentChannel()
	{
		GameEvents g = current();
		// Reads the field through the synchronized current() once, so a concurrent launch can't
		// swap the game between the null check and the call.
		return g == null ? null : g.getGameCode();
	}

	public static String helpText()
	{
		GameEvents g = current();
		return g == null ? "" : g.getHelpText();
	}

	public static void pause()
	{
		GameEvents g = current();
		if (g != null)
			g.pause();
	}

	public static void resume()
	{
		GameEvents g = current();
		if (g != null)
			g.resume();
	}

	/**
	 * 大厅休眠时释放: 游戏由服务器的开始消息启动，在此之前只保留引用
	 */
	public static void releaseResources()
	{
		System.gc();
	}
}
