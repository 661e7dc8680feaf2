/*
 * Lists two states, each holding a fixed integer returned by getValue.
 */
package alvirel.torus;

public enum WaitingFor {

	LOGIN(24), 
	SALT(27);

	private final int value;

	public int getValue() {
		return value;
	}

	private WaitingFor(int value) {
		this.value = value;
	}
}
