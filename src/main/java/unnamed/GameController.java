package unnamed;

/**
 * 大厅提供给游戏的接口
 */
public interface GameController
{
	/**
	 * 以当前登录的玩家向游戏服务器发送请求 (c=命令+参数)，返回应答，不返回 null
	 */
	String sendRequest(String request);

	/**
	 * 游戏是否在等待服务器数据
	 */
	void setWaiting(boolean waiting);

	/**
	 * 游戏结束回到大厅: 0 正常退出, 1 网络异常, 2 站起
	 */
	void onConnectionEvent(byte errorCode);
}
