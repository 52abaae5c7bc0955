/*
 * Provides three static text helpers used with server data: splitting on one separator char,
 * forgiving number parsing, and UTF-8 percent-encoding of chat text.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * 字符串工具
 */
public final class TextCodec
{
	private static final String HEX = "0123456789ABCDEF";

	private TextCodec()
	{
	}

	/**
	 * 按分隔符拆分; n > 0 时正好返回 n 段 (最后一段为余下的全部, 不足的为空串), 否则返回所有段
	 */
	public static String[] split(String s, char sep, int n)
	{
		Vector parts = new Vector();
		int start = 0;
		int end;
		// With n > 0 the loop stops after n-1 pieces, so the rest stays whole; e.g. split("a|b|c",
		// '|', 2) gives ["a", "b|c"], and split("a", '|', 3) is padded to ["a", "", ""].
		while ((n <= 0 || parts.size() < n - 1) && (end = s.indexOf(sep, start)) >= 0)
		{
			parts.addElement(s.substring(start, end));
			start = end + 1;
		}
		parts.addElement(s.substring(start));
		while (parts.size() < n)
			parts.addElement("");
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * 数字串转为 long, null 或非数字为 0
	 */
	public static long toLong(String s)
	{
		try
		{
			// Surrounding spaces are trimmed; a null, non-numeric or out-of-range value gives 0.
			return s == null ? 0L : Long.parseLong(s.trim());
		}
		catch (NumberFormatException e)
		{
			return 0L;
		}
	}

	/**
	 * 表单编码 (UTF-8 的 %XX), 聊天文字随 c=TALKTABLE 发送
	 */
	public static String encode(String s)
	{
		byte[] bytes;
		try
		{
			bytes = s.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Falls back to the platform's default encoding if UTF-8 isn't available.
			bytes = s.getBytes();
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
		{
			int b = bytes[i] & 0xFF;
			// Only ASCII letters and digits pass through; every other byte, including a space and
			// each byte of a multi-byte character, becomes %XX in upper-case hex, e.g. a space
			// becomes %20.
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9'))
				sb.append((char) b);
			else
				sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
		}
		return sb.toString();
	}
}
