/*
 * Abstract hall canvas that holds the screen state and lists which the network layer fills in and
 * the hall screens read. The constructor creates one HallConnection, and the helper methods here
 * forward requests to it. The connection writes these fields while applying a reply and then
 * raises pendingSwitch. Subclasses supply the screen change, the media unload and the handling of
 * a return from a game.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * 大厅的基类: 大厅界面与网络层共用的数据, 以及提供给游戏的 GameController 方法
 */
public abstract class BaseCanvas extends Canvas
{
	int state; // 当前界面

	int targetScreen; // 请求成功后要进入的界面

	int savedScreen; // 返回的界面

	GameSettings session; // 当前玩家

	PlayerRecord profile; // 玩家资料

	String[][] servers; // 游戏列表

	String[][] rooms; // 房间列表

	String[] selectedRoom;

	String[][] inbox;

	PlayerRecord[] searchResults;

	PlayerRecord[] roomPlayers; // 本桌玩家, [0] 为桌主

	PlayerRecord[] pendingPlayers; // 房间内的玩家

	String[][] tables; // 每桌一行: [0] 桌号, [2] 是否在游戏中

	String[] selectedTable;

	String[] scores; // [0] 游戏积分, [1..3] CQ, SM, CN 点数

	String[] priceInfo;

	String[] lastResult;

	int lastCode;

	int minCount;

	int maxCount;

	int updateIndex;

	boolean connected;

	boolean pendingSwitch;

	boolean networkActive;

	long lastActivity = System.currentTimeMillis();

	Player music;

	Image backImage;

	String channel;

	String serviceNumber;

	String announcement;

	HallConnection connector;

	/**
	 * 服务器地址, 套件的 Server-URL 属性 (MIDlet 启动时设置)
	 */
	public static String serverUrl;

	protected BaseCanvas()
	{
		session = PlayerRegistry.current();
		connector = new HallConnection(this);
	}

	public abstract void changeScreen(int newState);

	public abstract void unloadMedia();

	public abstract void onConnectionEvent(byte errorCode);

	/**
	 * 发出大厅请求 code; -1 处理已完成的应答
	 */
	final void postEvent(int code, Object payload)
	{
		connector.post(code, payload);
	}

	final void connect()
	{
		connector.connect();
	}

	final void releaseConnection()
	{
		connector.release();
	}

	final void refreshRoom()
	{
		connector.refreshRoom();
	}

	final void stopMusic()
	{
		if (music != null)
		{
			try
			{
				music.stop();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * 频道的点数: "CQ", "SM", "CN", 其他为游戏积分
	 */
	final String lookupPoints(String channelCode)
	{
		if (scores == null)
			return null;
		// The code must be a two-letter pair at an even offset: "SM" is found at 2, so scores[2]
		// is returned. "MC" is found at an odd offset (3) and falls through to scores[0], and an
		// unknown code gives -1, whose remainder -1 is not 0, so it also gets scores[0].
		int i = "CQSMCN".indexOf(channelCode);
		return scores[channelCode.length() == 2 && i % 2 == 0 ? i / 2 + 1 : 0];
	}

	/**
	 * 设为当前游戏, 等服务器通知开始
	 */
	final void launchGame(GameEvents game)
	{
		RoomService.launch(game);
	}

	public final String sendRequest(String request)
	{
		// Runs the HTTP exchange on the calling thread. It returns "NOTLOG|" when no session
		// exists and "ERR|" when the exchange fails, never null.
		return connector.request(request);
	}

	public final void setWaiting(boolean waiting)
	{
		connector.setWaiting(waiting);
	}
}
