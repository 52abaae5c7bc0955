/*
 * Holds one table seat's display data. The constructor and reset() keep points non-null and dice
 * at exactly five entries, so drawing code can index and parse them without checks.
 */
package unnamed;

/**
 * One player at a BluffDiceCanvas table, indexed in the server's player order. CN-BEGIN fills the
 * names, face and gender, CN-PARA the points and win rate, CN-DICE/CN-SHOW the dice and CN-WINLOSE
 * the result.
 */
public final class PlayerState {
	public String userName;
	public String nickName;
	/** Frame in the 24-px heads strip. */
	public int headIndex;
	/** "男" or "女", shown on the player info screen. */
	public String gender;
	/** Total points: digits and '.' only, never null (the status bar parses each digit). */
	public String points;
	/** 0..99, drawn as two digits. */
	public int winRate;
	/** Five dice, 1..6; 0 until dealt or shown (drawn as the blank die). */
	public byte[] dice;
	/** 0 not involved, 1 lost, 2 won. */
	public byte result;
	/** Score change of the round, as sent by the server ("-" prefixed for a loser). */
	public String scoreChange;
	/** Pixel offset of the nickname scrolling in the score table. */
	public int nameScroll;

	/**
	 * Starts names and gender empty, points at "0" and headIndex and winRate at 0, then lets reset
	 * clear the round fields.
	 */
	public PlayerState() {
		userName = "";
		nickName = "";
		gender = "";
		points = "0";
		dice = new byte[5];
		reset();
	}

	/**
	 * Clears the per-round data (dice, result, score change, name scroll). Names, face, points and
	 * win rate stay until the server sends new ones; points is never left null.
	 */
	public void reset() {
		// Reallocates if the array was replaced with null or another length, so drawing can always
		// read dice[0..4].
		if (dice == null || dice.length != 5) dice = new byte[5];
		for (int i = 0; i < 5; i++) dice[i] = 0;
		result = 0;
		scoreChange = "";
		nameScroll = 0;
		// An empty or null points string from the server falls back to "0", which keeps the
		// digit-by-digit status bar drawing valid.
		if (points == null || points.length() == 0) points = "0";
		if (nickName == null) nickName = "";
	}
}
