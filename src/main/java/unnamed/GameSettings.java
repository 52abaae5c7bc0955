/*
 * Plain mutable holder of login and profile fields. For registration, HallConnection reads the
 * password from account and, on success, moves it into password.
 */
package unnamed;

/**
 * 玩家的设置和登录信息 (注册时也作为请求内容)
 */
public final class GameSettings
{
	public String version;

	public String account = "";

	public String password = "";

	public String userId;

	public String nickname;

	public String headId = "0";

	public String gender;

	public String birthday;

	public String region;

	public String score;

	public String roomName;

	public String tableId;

	public boolean musicOn = true;

	public boolean soundOn = true;
}
