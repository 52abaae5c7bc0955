/*
 * Holds one player's profile as public mutable strings plus a playing flag; head and gender start
 * as "0", the rest as null.
 */
package unnamed;

/**
 * 一个玩家的资料
 */
public final class PlayerRecord
{
	public String userId;

	public String account;

	public String nickname;

	public String headId = "0";

	public String gender = "0";

	public String birthday;

	public String region;

	public String score;

	public String gameName;

	public String tableIndex;

	public boolean playing;

	public String newPassword;
}
