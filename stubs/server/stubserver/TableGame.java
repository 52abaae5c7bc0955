/*
 * Stand-in game server (not the real one): one table's game, created when the table owner starts it.
 */
package stubserver;

public interface TableGame
{
	/** The owner's start succeeded: table.players() sit in seat order; send the first round's records. */
	void start(Table table);

	/** A game request from a seated player: cmd such as "CQ-BET", args the decoded arguments; returns the whole reply. */
	String request(Table table, Account player, String cmd, String[] args);

	/** The player left the table (quit, stand up, logout): tell the others. */
	void leave(Table table, Account player);
}
