/*
 * Checks the Board game tree on a 9 by 9 torus: captures and neighbours that wrap across the
 * edges, refusal of taken points and suicide, reuse of children for repeated moves, and a save and
 * load round trip through SGF text. Positions come either from TorusUtils.loadSgf or from chains
 * of addPiece, where each call returns the child board that holds the move.
 */
package alvirel.torus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BoardTest {

	@Test
	void captureAcrossTheWrappedEdgeWins() {
		// Black surrounds the white stone at (0, 0) through the edges: (8, 0) and (0, 8) are its neighbours.
		Board b = TorusUtils.loadSgf("(;FF[4];B[ba];W[aa];B[ia];W[ee];B[ab];W[ef])");
		// No capture yet, so there is no winner; the first capture decides the game.
		assertEquals(0, b.getWin());
		b = b.addPiece(0, 8, true);
		// Black's fill at (0, 8) takes the last liberty, so the white stone is gone and black
		// (state 1) wins.
		assertEquals(0, b.getState(0, 0));
		assertEquals(1, b.getState(0, 8));
		assertEquals(1, b.getWin());
		// A later move on a won board still reports the same winner.
		assertEquals(1, b.addPiece(6, 6, true).getWin());
	}

	@Test
	void takenPointAndSuicideAreRefusedButACapturingFillIsNot() {
		// White holds all four neighbours of (0, 0), two of them across the edges.
		Board b = TorusUtils.loadSgf("(;FF[4];B[ee];W[ba];B[eg];W[ia];B[ge];W[ab];B[gg];W[ai])");
		// check returns a pair whose key is true when the move is refused and whose value is the
		// reason.
		assertEquals("That point is already taken.", b.check(true, 1, 0).getValue());
		assertTrue(b.check(true, 1, 0).getKey());
		assertTrue(b.check(true, 0, 0).getKey());
		assertEquals("That move would be suicide.", b.check(true, 0, 0).getValue());
		// A refused move gives null and adds no child.
		assertNull(b.addPiece(0, 0, true));
		assertFalse(b.hasChildren());

		// Leave the white stone at (1, 0) with (0, 0) as its last liberty: filling it now captures.
		b = b.addPiece(2, 0, true).addPiece(7, 7, true).addPiece(1, 1, true).addPiece(7, 6, true).addPiece(1, 8, true).addPiece(7, 5, true);
		assertFalse(b.check(true, 0, 0).getKey());
		Board after = b.addPiece(0, 0, true);
		assertEquals(0, after.getState(1, 0));
		assertEquals(1, after.getWin());
	}

	@Test
	void aMoveAlreadyPlayedReturnsTheSameChild() {
		Board root = new Board(9);
		Board first = root.addPiece(3, 4, true);
		// 12 wraps to 3 on a board of 9, so this is the same move and returns the existing child.
		assertSame(first, root.addPiece(12, 4, true));
		Board other = root.addPiece(4, 3, true);
		assertEquals(2, root.getChildrenNum());
		assertNotEquals(first.getID(), other.getID());
		// The turn flips after black's move.
		assertFalse(first.getTurn());
		// The root holds no move, so it reports -1.
		assertEquals(-1, root.getLastPlayedX());
	}

	@Test
	void saveThenLoadGivesBackTheTree() {
		Board root = new Board(9);
		root.setProp("US", null);
		Board main = root.addPiece(0, 0, true).addPiece(1, 1, true);
		main.addPiece(2, 2, true);
		Board variation = main.getParent().addPiece(3, 3, true);
		String comment = "a]b;c)d\\e(f\nsecond line";
		variation.setProp("C", comment);
		variation.setProp("GB", "2");
		Board current = variation.addPiece(4, 4, true);

		String sgf = root.saveString(current.getID());
		// Exactly one CM marks the current board in the saved text.
		assertEquals(1, sgf.split("CM\\[", -1).length - 1);
		Board loaded = TorusUtils.loadSgf(sgf);

		assertEquals(current, loaded);
		assertTrue(loaded.hasProp("CM"));
		// The value sits at index 1 of the list getProp returns; brackets, semicolons,
		// parentheses, a backslash and a line break all survive escaping.
		assertEquals(comment, loaded.getParent().getProp("C").get(1));
		assertEquals("2", loaded.getParent().getProp("GB").get(1));
		Board loadedRoot = loaded.getParent().getParent().getParent();
		// Saving the loaded tree again gives back the same text.
		assertEquals(sgf, loadedRoot.saveString(current.getID()));

		// The CM kept from the load is not written again once another board is current.
		String moved = loadedRoot.saveString(main.getID());
		assertEquals(1, moved.split("CM\\[", -1).length - 1);
		assertEquals(main, TorusUtils.loadSgf(moved));

		assertEquals(TorusUtils.getGCoords(current), TorusUtils.getGCoords(loaded));
		assertEquals(new java.awt.Dimension(3, 1), TorusUtils.getGCoords(loaded));
		assertSame(loaded, TorusUtils.traverseToID(loadedRoot, current.getID()));
		assertSame(loaded, TorusUtils.traverseToGCoords(loadedRoot, 3, 1));

		// Line breaks between the nodes and variations of a file written elsewhere.
		Board spaced = TorusUtils.loadSgf("(\n;FF[4]\n;B[cc]\n(;W[dd]\n;B[ee])\n(;W[ff])\n)");
		assertEquals("4", spaced.getParent().getProp("FF").get(1));
		assertEquals(2, spaced.getChildrenNum());
		// The second variation holds W[ff], that is (5, 5), where -1 is white.
		assertEquals(-1, spaced.getChild(1).getState(5, 5));
	}
}
