package unnamed;

/**
 * 大厅与游戏服务器的连接
 */
final class HallConnection
{
	boolean inGame; // 已登录

	private final BaseCanvas hall;

	HallConnection(BaseCanvas hall)
	{
		this.hall = hall;
	}

	void post(int code, Object payload)
	{
	}

	void connect()
	{
	}

	void disconnect()
	{
		inGame = false;
	}

	void release()
	{
	}

	void refreshRoom()
	{
	}

	String request(String command)
	{
		return "";
	}

	void setWaiting(boolean waiting)
	{
	}
}
