package alvirel.torus;

/**
 * A plain pair of two values, such as the result of a move check (whether the
 * move is refused, and why) or a comment block (user name and text).
 */
public class Pair<K, V> {
	public final K first;
	public final V second;

	public Pair(K first, V second) {
		this.first = first;
		this.second = second;
	}

	public K getKey() {
		return first;
	}

	public V getValue() {
		return second;
	}
}
