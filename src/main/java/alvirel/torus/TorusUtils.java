package alvirel.torus;

import java.awt.Dimension;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Utility class, with a bunch of small functions and stuff. Helps in turning
 * moves (char 0-8) into coordinates in the game hierarchy (which is
 * effectively a basic game tree), as well as generating password salts,
 * hashing passwords and loading SGF saves.
 */
class TorusUtils {
	/**
	 * The string version of Torus.
	 */
	static final String VERSION = "2.4.1";
	/**
	 * The default port for Torus to listen on.
	 */
	static final int DEFAULT_PORT = 50037;
	/**
	 * The board size on which this Torus is playing.
	 */
	static final int SIZE = 9;

	/**
	 * Converts an array of bytes to a StringBuilder. Used for password hashing
	 * and salt generation (to convert bytes to the hex string representation).
	 * 
	 * @param byteData The bytes to convert.
	 * @return A StringBuilder representing byteData in hex
	 */
	private static StringBuilder bytesToString(byte[] byteData) {
		StringBuilder sb = new StringBuilder();
		for (byte byteDatum : byteData) {
			sb.append(Integer.toString((byteDatum & 0xff) + 0x100, 16).substring(1));
		}
		return sb;
	}

	/**
	 * Randomly generates a salt by filling an array with random bytes and
	 * converting that array to a hex string. Returns null if an error occurs.
	 */
	static String makeSalt() {
		try {
			byte[] salt = new byte[32];
			SecureRandom.getInstance("SHA1PRNG").nextBytes(salt);
			return bytesToString(salt).toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns a string of a hashed password (in SHA-256) with salt added in. It
	 * simply generates a MessageDigest using the SHA-256 algorithm (provided by
	 * the libraries), and uses it.
	 * 
	 * @param password The password to be hashed
	 * @param salt The salt to be added before hashing
	 * @return a String of the salted hash of password
	 * @throws NoSuchAlgorithmException Possible, since it accesses the library's implementation
	 * 			of SHA256.
	 */
	static String hash(String password, String salt) throws NoSuchAlgorithmException{
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update((salt + password).getBytes());
		return bytesToString(md.digest()).toString();
	}

	/**
	 * Loads an SGF from a String. It uses the structure of SGFs for a
	 * convenient method of loading them rather than having to use any sort
	 * of parser or translator.
	 * 
	 * @param sgf The SGF as a string, including its outer parentheses.
	 * @return Default to return the last node in an SGF file (in the generated
	 *            game hierarchy). If the SGF contains "CM" properties, then it
	 *            will return the node which has the latest one. Returns null if
	 *            an error occurs.
	 */
	static Board loadSgf(String sgf) {
		Board returnBoard = new Board(SIZE);
		Stack<Board> branchPoints = new Stack<>();
		Board current = new Board(SIZE);

		// Strip the outer parentheses, then split on every closing
		// parenthesis that isn't escaped
		sgf = sgf.substring(1, sgf.length() - 1);
		String[] popSplit = sgf.split("(?<!\\\\)\\)");
		boolean doSkipN = true;
		boolean doSkipP = true;
		boolean foundCM = false;
		boolean doSetCurrentBoard = false;
		for (String p : popSplit) {
			String[] nSplit = p.split("(?<!\\\\);");
			for (String n : nSplit) {
				// Whitespace between nodes and variations is not part of them.
				n = n.strip();
				// We need to skip up to one empty string at the beginning of
				// popSplit and nSplit.
				if (doSkipP) {
					doSkipP = false;
					if (n.length() == 0)
						continue;
				}

				// Is the current thing a branch point?
				if (n.length() > 0 && n.charAt(0) == '(') {
					branchPoints.push(current);
					continue;
				}

				// The list of props of this node, each one being the prop
				// name followed by its values.
				ArrayList<ArrayList<String>> propList = new ArrayList<>();

				// Parse the node text, noting that this is a lot more
				// complicated than anticipated thanks to the escaping
				StringBuilder temp = new StringBuilder();
				int i = 0;
				boolean toPush = false;
				while (i < n.length()) {
					ArrayList<String> prop = new ArrayList<>();
					// Line breaks are only kept in the values of a "C" prop.
					boolean killNL = true;

					while (n.charAt(i) != '[') {
						if (!Character.isWhitespace(n.charAt(i)))
							temp.append(n.charAt(i));
						i++;
					}
					if (temp.toString().equals("C"))
						killNL = false;
					if (temp.toString().equals("CM")) {
						doSetCurrentBoard = true;
						foundCM = true;
					}
					prop.add(temp.toString());

					temp = new StringBuilder();
					// i starts on the open brace, so we need to increase i past
					// each one as we first encounter it, and past each closing
					// brace once its value has been read
					while (i < n.length() && n.charAt(i) == '[') {
						i++;
						while (n.charAt(i) != ']') {
							if (Character.isWhitespace(n.charAt(i))) {
								if (n.charAt(i) == '\n' && killNL == false)
									temp.append("\n");
								else
									temp.append(" ");
							}
							// An escaped character is taken as it is.
							else if (n.charAt(i) == '\\') {
								i++;
								temp.append(n.charAt(i));
							} else
								temp.append(n.charAt(i));
							i++;
						}
						prop.add(temp.toString());
						temp = new StringBuilder();
						i++;
					}
					propList.add(prop);
					while (i < n.length() && Character.isWhitespace(n.charAt(i)))
						i++;
					if (i < n.length() && n.charAt(i) == '(') {
						toPush = true;
						break;
					}
				}

				if (doSkipN) {
					current.setProps(propList);
					doSkipN = false;
				}
				else {
					current = current.addPiece(propList);
					if (current == null)
						return null;
				}
				
				if (doSetCurrentBoard) {
					returnBoard = current;
					doSetCurrentBoard = false;
				}
				if (toPush)
					branchPoints.push(current);
			}
			if (!branchPoints.empty()) {
				current = branchPoints.pop();
				doSkipP = true;
			}
		}
		if (!foundCM)
			returnBoard = current;
		return returnBoard;
	}

	/**
	 * Proper modulo function (since the % operator isn't actually modulo).
	 */
	static int mod(int n, int s) {
		int r = n % s;
		return r >= 0 ? r : r + s;
	}

	/**
	 * Shortcut for mod(n, 9).
	 */
	static int mod(int n) {
		return mod(n, SIZE);
	}

	/**
	 * "Compares" two version numbers.
	 */
	static int versionCompare(String v1, String v2) throws NumberFormatException {
		String[] v1s = v1.split("\\.");
		String[] v2s = v2.split("\\.");
		
		int[] v1si = new int[3];
		int[] v2si = new int[3];
		
		for (int i = 0; i < 3; i++) {
			v1si[i] = Integer.parseInt(v1s[i]);
			v2si[i] = Integer.parseInt(v2s[i]);
		}
		
		for (int i = 0; i < 3; i++) {
			if (v1si[i] > v2si[i])
				return 1;
			else if (v1si[i] < v2si[i])
				return -1;
		}
		
		return 0;
	}
	
	/**
	 * Clamps a value between a minimum and maximum
	 */
	static double clamp(double value, double min, double max) {
		if (value < min)
			return min;
		return (Math.min(value, max));
	}

	/**
	 * Sets a property in a {@link Board}, as well as deleting other, similar
	 * properties (i.e. ones where the data would be contradictory, which is why
	 * setting it here rather than in Board is nice). If a board has "GB" or
	 * "GW" properties and one is set, then the other will have the property
	 * removed.
	 */
	static void setProp(Board cb, String name, String value, String sgx, String sgy) {
		int gx = Integer.parseInt(sgx);
		int gy = Integer.parseInt(sgy);
		Board b = traverseToGCoords(cb, gx, gy);
		if (b == null) {
			System.out.println("Error when setting property: could not find board by g-coords.");
			return;
		}
		if (name.equals("GBWC")) {
			b.clearProp("GB");
			b.clearProp("GW");
		}
		else
			b.setProp(name, value);
		
		switch (name) {
		case "GB":
			b.clearProp("GW");
			break;
		case "GW":
			b.clearProp("GB");
			break;
		}
	}
	
	/**
	 * A traversal function. Seeks out the {@link Board} at the given game
	 * coordinates in the game tree that b belongs to.
	 * 
	 * @param b Any board of the game tree (doesn't need to be the current
	 *            board).
	 * @param targetX The x game coordinate to search for.
	 * @param targetY The y game coordinate to search for.
	 * @return The Board at the given game coordinates, or null if there is
	 *            none.
	 */
	static Board traverseToGCoords(Board b, int targetX, int targetY) {
		// This one calculates the x and y coords as it goes, so it will be
		// confusing. j is x, g is y.
		Board cn = b;
		while (cn.getParent() != null)
			cn = cn.getParent();

		Stack<Board> toBranch = new Stack<>();
		Stack<Integer> toBranchJ = new Stack<>();
		int j = 0;
		int g = 0;
		while (j != targetX || g != targetY) {
			// Try to add all but the the first branch to the branch stacks
			if (cn.hasChildren()) {
				for (int i = cn.getChildrenNum() - 1; i > 0; i--) {
					toBranch.push(cn.getChild(i));
					toBranchJ.push(j + 1);
				}
				cn = cn.getChild(0);
				j++;
				continue;
			}
			
			// If there are no branches left to search, but it hasn't found the
			// board by now, it doesn't exist.
			if (toBranch.size() <= 0)
				return null;
			
			// Since we must be at a dead point if we get here, we should
			// restart at the next point on from the top of the stack.
			cn = toBranch.pop();
			j = toBranchJ.pop();
			g++;
		}
		return cn;
	}

	static Board traverseToID(Board b, long ID) {
		// Seeks out the board by the ID
		Board cn = b;
		while (cn.getParent() != null)
			cn = cn.getParent();

		Stack<Board> toBranch = new Stack<>();
		Stack<Integer> toBranchJ = new Stack<>();
		int j = 0;
		while (cn.getID() != ID) {
			// Try to add all but the the first branch to the branch stacks
			if (cn.hasChildren()) {
				for (int i = cn.getChildrenNum() - 1; i > 0; i--) {
					toBranch.push(cn.getChild(i));
					toBranchJ.push(j + 1);
				}
				cn = cn.getChild(0);
				j++;
			} else if (toBranch.size() > 0) {
				cn = toBranch.pop();
				j = toBranchJ.pop();
			} else
				return null;
		}
		return cn;
	}

	/**
	 * Reverse of traverseToGCoords(b, targetX, targetY): generates the game
	 * coordinates of the given {@link Board}.
	 */
	static Dimension getGCoords(Board b) {
		Board cn = b;
		while (cn.getParent() != null)
			cn = cn.getParent();

		Stack<Board> toBranch = new Stack<>();
		Stack<Integer> toBranchJ = new Stack<>();
		int j = 0;
		int g = 0;
		while (!cn.equals(b)) {
			if (cn.hasChildren()) {
				for (int i = cn.getChildrenNum() - 1; i > 0; i--) {
					toBranch.push(cn.getChild(i));
					toBranchJ.push(j + 1);
				}
				cn = cn.getChild(0);
				j++;
				continue;
			}

			if (toBranch.size() <= 0) {
				System.out.println("Couldn't find the current board."); //Shouldn't ever happen.
				break;
			}
			
			cn = toBranch.pop();
			j = toBranchJ.pop();
			g++;
		}
		return new Dimension(j, g);
	}

	/**
	 * Converts an in-game coordinate to a character representation (as sent to
	 * clients). It converts an integer 0-8 to character a-i.
	 */
	static char intToChar(int i) {
		char c;
		switch (i) {
		case 0:
			c = 'a';
			break;
		case 1:
			c = 'b';
			break;
		case 2:
			c = 'c';
			break;
		case 3:
			c = 'd';
			break;
		case 4:
			c = 'e';
			break;
		case 5:
			c = 'f';
			break;
		case 6:
			c = 'g';
			break;
		case 7:
			c = 'h';
			break;
		case 8:
			c = 'i';
			break;
		default:
			c = ' ';
		}
		return c;
	}

	/**
	 * Reverse of intToChar(). Converts the first character of c (a-t) to
	 * integers 0-8; characters outside a-i wrap around, with both i and j
	 * mapping to 8.
	 * 
	 * @param c The character to convert to an integer.
	 * @return The converted integer for c, or -1 if an error was encountered.
	 */
	static int charToInt(String c) {
		int i;
		switch (c.charAt(0)) {
		case ('a'):
		case ('k'):
		case ('t'):
			i = 0;
			break;
		case ('b'):
		case ('l'):
			i = 1;
			break;
		case ('c'):
		case ('m'):
			i = 2;
			break;
		case ('d'):
		case ('n'):
			i = 3;
			break;
		case ('e'):
		case ('o'):
			i = 4;
			break;
		case ('f'):
		case ('p'):
			i = 5;
			break;
		case ('g'):
		case ('q'):
			i = 6;
			break;
		case ('h'):
		case ('r'):
			i = 7;
			break;
		case ('i'):
		case ('j'):
		case ('s'):
			i = 8;
			break;
		default:
			i = -1;
			break;
		}
		return i;
	}
}
