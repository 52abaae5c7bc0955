/*
 * Callbacks the hall makes into the current game, including server data pushed to it.
 */
package unnamed;

/**
 * 大厅调用游戏的接口
 */
public interface GameEvents
{
	void startGame();

	/**
	 * 服务器推送给本游戏的数据
	 */
	void onServerData(String data);

	String getGameCode();

	String getHelpText();

	void pause();

	void resume();

	void stopRunning();
}
