/*
 * Single shared mailbox between the network threads and the screens. Error and status are single
 * slots: a newer value replaces an unread one, and each take method clears its slot. Broadcasts
 * and chats are first-in-first-out queues read one entry per call, with null when a queue is
 * empty.
 */
package unnamed;

import java.util.Vector;

/**
 * 网络层填写、界面取走的消息: 错误、状态、广播(喇叭)和游戏聊天
 */
public final class MessageSource
{
	private static final MessageSource instance = new MessageSource();

	/**
	 * Both fields are public, so a direct read leaves them set. The two take methods clear them
	 * one at a time, so a reader that wants both must take both.
	 */
	public String errorMessage;

	public String errorCode;

	private String status;

	private final Vector broadcasts = new Vector();

	private final Vector chats = new Vector();

	public static MessageSource getInstance()
	{
		return instance;
	}

	public synchronized void setError(String message, String code)
	{
		errorMessage = message;
		errorCode = code;
	}

	public synchronized String takeErrorMessage()
	{
		String s = errorMessage;
		errorMessage = null;
		return s;
	}

	public synchronized String takeErrorCode()
	{
		String s = errorCode;
		errorCode = null;
		return s;
	}

	public synchronized void setStatus(String text)
	{
		status = text;
	}

	public synchronized String takeStatus()
	{
		String s = status;
		status = null;
		return s;
	}

	public void addBroadcast(String text)
	{
		// Vector's own methods are synchronized, and take locks the same vector, so an add from
		// the poll thread cannot interleave with a take on the screen thread.
		broadcasts.addElement(text);
	}

	public String takeBroadcast()
	{
		return take(broadcasts);
	}

	public void addChat(String text)
	{
		chats.addElement(text);
	}

	public String pollChatMessage()
	{
		return take(chats);
	}

	private static String take(Vector queue)
	{
		synchronized (queue)
		{
			if (queue.isEmpty())
				return null;
			String s = (String) queue.elementAt(0);
			queue.removeElementAt(0);
			return s;
		}
	}
}
