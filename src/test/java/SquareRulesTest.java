import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Rules under play: a landed piece splits into columns that fall; one-colour 2x2 squares are
 * cleared by the sweep, each paying more than the one before in the same run; a board left in one
 * colour pays its bonus; cells above a cleared square fall and form new squares.
 */
public class SquareRulesTest {
    Phone p;

    int kind(int c, int r) throws Exception {
        Object cell = p.call("cellAt", c, r);
        return cell.getClass().getField("kind").getInt(cell);
    }

    int sweep() throws Exception {
        return p.getInt("pieceRotation") / 256 / 14;
    }

    /** Pieces are random: the test gives the falling piece its colours (left column, right column). */
    void colour(int left, int right) throws Exception {
        Object[] b = (Object[]) GameEndTest.piece(p, "blocks");
        for (int i = 0; i < 4; i++) {
            b[i].getClass().getMethod("setType", int.class).invoke(b[i], i == 0 || i == 3 ? left : right);
        }
    }

    /** Drops the piece until it lands (the next piece appears above). */
    void drop() throws Exception {
        for (int i = 0, r = -9; i < 40 && (Integer) GameEndTest.piece(p, "row") >= r; i++) {
            r = (Integer) GameEndTest.piece(p, "row");
            p.key(Phone.DOWN);
        }
        p.frames(6);
    }

    /** Waits until the sweep has just passed the middle, so squares built now are whole when it comes. */
    void afterMiddle() throws Exception {
        for (int i = 0; i < 3000 && sweep() != 9; i++) {
            Thread.sleep(5);
        }
    }

    void waitFor(int c, int r, int k) throws Exception {
        for (int i = 0; i < 3000 && kind(c, r) != k; i++) {
            Thread.sleep(10);
        }
        p.frames(4);
    }

    @Test
    public void columnsFallAndSquaresScore() throws Exception {
        p = GameEndTest.toPlay(false);
        int perSquare = p.getInt("menuX"), oneColour = p.getInt("menuWidth");
        colour(0, 1);
        afterMiddle();
        if (kind(7, 9) == 10) { // unless it landed on its own while the test waited
            drop();
        }
        colour(0, 1);
        GameEndTest.moveTo(p, 6);
        drop();
        colour(1, 1);
        drop();
        // The next piece goes to the far left, out of the way.
        colour(0, 1);
        p.keys(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        // Halves that hung over a lower column fell on their own.
        assertEquals(0, kind(6, 8));
        assertEquals(0, kind(6, 9));
        assertEquals(1, kind(8, 6));
        assertEquals(1, kind(8, 7));
        assertEquals(1, kind(7, 4));
        int s0 = p.getInt("resultTimer");
        waitFor(7, 4, 10);
        waitFor(7, 9, 1);
        assertEquals(10, kind(6, 9));
        assertEquals(1, kind(7, 8));
        assertEquals("two squares in a run, one colour left", s0 + perSquare + 2 * perSquare + oneColour,
                p.getInt("resultTimer"));
        int s1 = p.getInt("resultTimer");
        waitFor(7, 9, 10);
        assertEquals(10, kind(8, 9));
        assertEquals("the square the fall made", s1 + perSquare, p.getInt("resultTimer"));
        // A bomb (kind 3) completes a square and, when swept, clears its eight neighbours.
        colour(0, 1);
        GameEndTest.moveTo(p, 5);
        afterMiddle();
        if (kind(5, 9) == 10) {
            drop();
        }
        colour(0, 0);
        Object[] b = (Object[]) GameEndTest.piece(p, "blocks");
        b[3].getClass().getMethod("setType", int.class).invoke(b[3], 3);
        drop();
        colour(0, 1);
        p.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(3, kind(7, 9));
        int s2 = p.getInt("resultTimer");
        waitFor(6, 9, 10);
        assertEquals("the joined colour went with it", 10, kind(6, 8));
        assertEquals(0, kind(5, 9));
        assertEquals(10, kind(8, 8));
        assertEquals("per cell", s2 + 6 * perSquare, p.getInt("resultTimer"));
    }
}
