/*
 * Holds the fixed Chinese texts of the rock-paper-scissors screens: profile labels, bet prompts
 * and waiting notices, the draw text and the help page, whose '~' characters mark line breaks.
 * Every member is a static constant, and the private constructor blocks instances.
 */
package unnamed;

/**
 * 猜拳游戏 (RockPaperScissorsGame) 使用的文字
 */
public final class Strings {

	/** 对手资料界面的各项名称: 用户名, 昵称, 性别, 地区, 胜率, 积分 (每项后面接 "：" 和数值) */
	public static final String[] profileLabels = { "用户名", "昵称", "性别", "地区", "胜率", "积分" };

	/** 压分输入行, 后面接分数和光标 "_" */
	public static final String betPrompt = "请输入压分：";

	/** 等待对方压分 */
	public static final String waitingForBet = "等待对方压分...";

	/** 对方压分的提示: 前缀 + 分数 + 后缀 */
	public static final String betOfferPrefix = "对方压";

	public static final String betOfferSuffix = "分，是否同意?";

	/** 等待对方同意自己压的分数 */
	public static final String waitingForAnswer = "等待对方同意...";

	/** 平局 */
	public static final String drawText = "平局";

	/** 游戏帮助, '~' 为换行 */
	public static final String helpText = "猜拳游戏指南~~操作：~【←】【→】用来选择“石头、剪刀、布”之中的一个，【确定】键确定要选择的对象。~压分规则：~由第一个坐下的玩家开始压分，当他压的分值你同意的话游戏开始玩家选择要出什么；如果对方压的分值你不同意可以选择你来压分，当对方同意后游戏开始。~备注：~猜拳直接使用游戏总积分压分没有积分则不能进入该游戏。~玩家使用右软键可以进行聊天，数字键0可以打开或关闭聊天记录查看聊天信息。";

	private Strings() {
	}
}
