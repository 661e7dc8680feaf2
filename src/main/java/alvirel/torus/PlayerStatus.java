package alvirel.torus;

/**
 * Where a logged-on player stands on the server: in the lobby, waiting with a
 * game made, or playing in a game.
 */
enum PlayerStatus {
	ONLINE,
	WAITING,
	PLAYING
}
