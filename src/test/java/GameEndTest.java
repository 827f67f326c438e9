import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mode 1 from the main menu: the piece moves, turns both ways and drops; a full board ends the game. */
public class GameEndTest {
    /** From the start to play in mode 1 (main menu item 1, game modes item 1). */
    static Phone toPlay(boolean sound) throws Exception {
        Phone p = Phone.toMenu(null, sound);
        p.keys(Phone.DOWN, Phone.FIRE);
        p.frames(20);
        p.keys(Phone.DOWN, Phone.FIRE);
        assertTrue("playing", p.waitState(4));
        return p;
    }

    static Object piece(Phone p, String f) throws Exception {
        Object level = p.get("activeLevel");
        return level.getClass().getField(f).get(level);
    }

    /** Moves the piece to a column by its own column: a key released a frame late under load repeats. */
    static void moveTo(Phone p, int column) throws Exception {
        for (int k = 0, c; k < 20 && (c = (Integer) piece(p, "column")) != column; k++) {
            p.key(c > column ? Phone.LEFT : Phone.RIGHT);
        }
    }

    static int x0(Phone p) throws Exception {
        Object b = ((Object[]) piece(p, "blocks"))[0];
        return b.getClass().getField("x").getInt(b) * 100 + b.getClass().getField("y").getInt(b);
    }

    @Test
    public void pieceObeysKeysAndFullBoardEndsTheGame() throws Exception {
        Phone p = toPlay(false);
        int c = (Integer) piece(p, "column");
        p.key(Phone.LEFT);
        assertEquals(c - 1, piece(p, "column"));
        p.keys(Phone.RIGHT, Phone.RIGHT);
        assertEquals(c + 1, piece(p, "column"));
        // Block 0 of a new piece sits top left (x * 100 + y = 0).
        assertEquals(0, x0(p));
        p.key(Phone.FIRE);
        assertEquals("fire turns anticlockwise (controls A)", 14, x0(p));
        p.keys(Phone.UP, Phone.UP);
        assertEquals("up turns clockwise", 1400, x0(p));
        for (int i = 0; i < 400 && p.getInt("state") == 4; i++) {
            p.key(Phone.DOWN);
        }
        assertTrue("result screen", p.waitState(9));
        int score = p.getInt("resultTimer");
        assertTrue("drops score", score > 0);
        p.frames(40);
        assertEquals("record saved as rank 1", score, p.call("readInt", 161));
        p.key(Phone.FIRE);
        assertTrue("new record row", p.waitState(12));
    }
}
