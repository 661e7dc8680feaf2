package alvirel.torus;

import java.util.ArrayList;

/**
 * One node of a game's record tree: the position after one move, with its
 * parent, its children (child 0 is the main line) and its SGF properties.
 * The rules are those of Go on a board whose edges wrap, where the first
 * capture wins the game.
 */
class Board {
	private static final int[][] NEIGHBOURS = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
	private final int size;
	private final int[][] state; // 0 empty, 1 black, -1 white
	private final boolean turn; // true when black is to move
	private final int lastPlayedX, lastPlayedY;
	private final int win;
	private final long ID;
	private final Board parent;
	private final ArrayList<Board> children = new ArrayList<>();
	private final ArrayList<ArrayList<String>> props = new ArrayList<>();

	/**
	 * An empty board (the root of a new game tree), black to move.
	 */
	Board(int size) {
		this.size = size;
		state = new int[size][size];
		turn = true;
		lastPlayedX = lastPlayedY = -1;
		win = 0;
		ID = 0;
		parent = null;
	}

	/**
	 * The board after isBlack plays at (x, y) on parent, which must be
	 * allowed there.
	 */
	private Board(Board parent, int x, int y, boolean isBlack) {
		this.parent = parent;
		size = parent.size;
		state = parent.play(isBlack, x, y);
		turn = !isBlack;
		lastPlayedX = x;
		lastPlayedY = y;
		boolean captured = false;
		for (int ix = 0; ix < size; ix++)
			for (int iy = 0; iy < size; iy++)
				if (parent.state[ix][iy] != 0 && state[ix][iy] == 0)
					captured = true;
		win = parent.win != 0 ? parent.win : (captured ? (isBlack ? 1 : -1) : 0);
		ID = makeID(parent.ID, isBlack, x, y);
	}

	/**
	 * The ID of the board after a move, made from the ID of the board before
	 * it: the same moves from the root always give the same ID.
	 */
	private static long makeID(long parentID, boolean isBlack, int x, int y) {
		long h = parentID * 0x9E3779B97F4A7C15L + (isBlack ? 100 : 200) + x * 10 + y + 1;
		h = (h ^ (h >>> 33)) * 0xff51afd7ed558ccdL;
		h = (h ^ (h >>> 33)) * 0xc4ceb9fe1a85ec53L;
		return h ^ (h >>> 33);
	}

	/**
	 * The stones after isBlack plays at (x, y), with the opposing groups left
	 * without liberties removed. The point must be empty.
	 */
	private int[][] play(boolean isBlack, int x, int y) {
		int[][] s = new int[size][size];
		for (int i = 0; i < size; i++)
			s[i] = state[i].clone();
		int c = isBlack ? 1 : -1;
		s[x][y] = c;
		for (int[] n : NEIGHBOURS) {
			int nx = TorusUtils.mod(x + n[0], size);
			int ny = TorusUtils.mod(y + n[1], size);
			if (s[nx][ny] == -c) {
				ArrayList<int[]> group = new ArrayList<>();
				if (!hasLiberty(s, nx, ny, new boolean[size][size], group))
					for (int[] p : group)
						s[p[0]][p[1]] = 0;
			}
		}
		return s;
	}

	/**
	 * Whether the group at (x, y) in s has a liberty. The group's points are
	 * added to group as they are found.
	 */
	private boolean hasLiberty(int[][] s, int x, int y, boolean[][] seen, ArrayList<int[]> group) {
		seen[x][y] = true;
		group.add(new int[] { x, y });
		boolean liberty = false;
		for (int[] n : NEIGHBOURS) {
			int nx = TorusUtils.mod(x + n[0], size);
			int ny = TorusUtils.mod(y + n[1], size);
			if (s[nx][ny] == 0)
				liberty = true;
			else if (s[nx][ny] == s[x][y] && !seen[nx][ny] && hasLiberty(s, nx, ny, seen, group))
				liberty = true;
		}
		return liberty;
	}

	/**
	 * Checks whether the given colour may play at (x, y).
	 * 
	 * @return A pair whose key is true, with the reason as its value, when the
	 *            move is not allowed; its key is false when it is.
	 */
	Pair<Boolean, String> check(boolean isBlack, int x, int y) {
		x = TorusUtils.mod(x, size);
		y = TorusUtils.mod(y, size);
		if (state[x][y] != 0)
			return new Pair<>(true, "That point is already taken.");
		int[][] s = play(isBlack, x, y);
		if (!hasLiberty(s, x, y, new boolean[size][size], new ArrayList<>()))
			return new Pair<>(true, "That move would be suicide.");
		return new Pair<>(false, "");
	}

	/**
	 * Plays the side to move at (x, y), wrapped onto the board.
	 * 
	 * @param check Whether to check the move first.
	 * @return The board after the move, which is a child of this one (an
	 *            existing child if the move was played here before), or null
	 *            if check is true and the move is not allowed.
	 */
	Board addPiece(int x, int y, boolean check) {
		x = TorusUtils.mod(x, size);
		y = TorusUtils.mod(y, size);
		if (check && check(turn, x, y).getKey())
			return null;
		return getOrAddChild(x, y, turn);
	}

	/**
	 * Adds the move of one SGF node (its "B" or "W" property) as a child,
	 * keeping the node's other properties on it.
	 * 
	 * @param props The node's properties, each a name followed by its values.
	 * @return The new board, or null if the node has no readable move or the
	 *            move is not allowed.
	 */
	Board addPiece(ArrayList<ArrayList<String>> props) {
		ArrayList<String> move = null;
		for (ArrayList<String> prop : props)
			if (prop.get(0).equals("B") || prop.get(0).equals("W"))
				move = prop;
		if (move == null || move.size() < 2 || move.get(1).length() < 2)
			return null;
		boolean isBlack = move.get(0).equals("B");
		int x = TorusUtils.charToInt(move.get(1).substring(0, 1));
		int y = TorusUtils.charToInt(move.get(1).substring(1, 2));
		if (x < 0 || y < 0 || check(isBlack, x, y).getKey())
			return null;
		Board child = getOrAddChild(x, y, isBlack);
		for (ArrayList<String> prop : props)
			if (prop != move)
				child.putProp(new ArrayList<>(prop));
		return child;
	}

	private Board getOrAddChild(int x, int y, boolean isBlack) {
		for (Board child : children)
			if (child.lastPlayedX == x && child.lastPlayedY == y && child.turn != isBlack)
				return child;
		Board child = new Board(this, x, y, isBlack);
		children.add(child);
		return child;
	}

	/**
	 * Sets this board's properties from a file, each a name followed by its
	 * values.
	 */
	void setProps(ArrayList<ArrayList<String>> props) {
		for (ArrayList<String> prop : props)
			putProp(new ArrayList<>(prop));
	}

	private void putProp(ArrayList<String> prop) {
		clearProp(prop.get(0));
		props.add(prop);
	}

	boolean hasProp(String name) {
		return getProp(name) != null;
	}

	/**
	 * @return The property's name followed by its values, or null if this
	 *            board doesn't have it.
	 */
	ArrayList<String> getProp(String name) {
		for (ArrayList<String> prop : props)
			if (prop.get(0).equals(name))
				return prop;
		return null;
	}

	void setProp(String name, String value) {
		ArrayList<String> prop = new ArrayList<>();
		prop.add(name);
		prop.add(value);
		putProp(prop);
	}

	void clearProp(String name) {
		props.removeIf(prop -> prop.get(0).equals(name));
	}

	/**
	 * Writes the game tree below this board as an SGF string.
	 * 
	 * @param currentID The ID of the board to mark with "CM" as the current
	 *            one.
	 */
	String saveString(long currentID) {
		StringBuilder sb = new StringBuilder("(");
		appendNodes(sb, currentID);
		return sb.append(")").toString();
	}

	private void appendNodes(StringBuilder sb, long currentID) {
		sb.append(';');
		if (parent != null)
			sb.append(turn ? "W[" : "B[").append(TorusUtils.intToChar(lastPlayedX)).append(TorusUtils.intToChar(lastPlayedY)).append(']');
		for (ArrayList<String> prop : props) {
			if (prop.get(0).equals("CM"))
				continue;
			sb.append(prop.get(0));
			for (int i = 1; i < prop.size(); i++)
				sb.append('[').append(escape(prop.get(i))).append(']');
		}
		if (ID == currentID)
			sb.append("CM[]");
		if (children.size() == 1)
			children.get(0).appendNodes(sb, currentID);
		else
			for (Board child : children) {
				sb.append('(');
				child.appendNodes(sb, currentID);
				sb.append(')');
			}
	}

	/**
	 * Escapes the characters of a property value that the SGF loader would
	 * otherwise split on. A missing value is written empty.
	 */
	private static String escape(String value) {
		if (value == null)
			return "";
		return value.replace("\\", "\\\\").replace("]", "\\]").replace(";", "\\;").replace(")", "\\)");
	}

	int getState(int x, int y) {
		return state[x][y];
	}

	boolean getTurn() {
		return turn;
	}

	int getLastPlayedX() {
		return lastPlayedX;
	}

	int getLastPlayedY() {
		return lastPlayedY;
	}

	/**
	 * @return 1 if black has captured on the way to this board, -1 if white
	 *            has, else 0.
	 */
	int getWin() {
		return win;
	}

	long getID() {
		return ID;
	}

	Board getParent() {
		return parent;
	}

	boolean hasChildren() {
		return !children.isEmpty();
	}

	int getChildrenNum() {
		return children.size();
	}

	Board getChild(int i) {
		return children.get(i);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Board && ((Board) o).ID == ID;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(ID);
	}
}
