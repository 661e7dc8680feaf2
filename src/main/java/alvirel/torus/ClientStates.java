/*
 * Three client states: in the lobby, in a game, or spectating.
 */
package alvirel.torus;

public enum ClientStates {
	LOBBY,
	INGAME,
	SPECTATE
}
