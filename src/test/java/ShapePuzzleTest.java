import static org.junit.Assert.*;

import org.junit.Test;

/** Shape puzzles (mode 6): a level fails when its time runs out, building its shape clears it and unlocks the next. */
public class ShapePuzzleTest {
    /** Waits for the retry prompt of a lost level and answers yes. */
    static void retry(Phone p) throws Exception {
        for (int i = 0; i < 3000 && p.getInt("bestPage") != 4; i++) {
            Thread.sleep(10);
        }
        p.frames(3);
        p.key(Phone.FIRE);
        assertTrue(p.waitState(4));
    }

    @Test
    public void timeOutFailsAndBuildingTheShapeClears() throws Exception {
        Phone p = Keys.modesMenu(null);
        Keys.pick(p, 5);
        // Level 1 with no drops, until a try ends by its clock: a one-colour piece landing on
        // its own builds the shape, which clears the level by chance.
        for (int t = 0; t < 5; t++) {
            Keys.pick(p, 0);
            for (int i = 0; i < 20 && p.getInt("state") != 4; i++) {
                p.frames(10);
                p.key(Phone.FIRE);
            }
            assertEquals(6, p.getInt("gameMode"));
            // The pieces land apart on the floor (columns 0, 14, 4, 10), so the board can't
            // fill before the 30 s of level 1 run out.
            for (int i = 0, last = 99, n = 0; i < 2000 && p.getInt("state") == 4; i++) {
                int row = (Integer) GameEndTest.piece(p, "row");
                if (row < last) {
                    GameEndTest.moveTo(p, new int[] {0, 14, 4, 10}[n++ % 4]);
                }
                last = row;
                p.frames(5);
            }
            assertTrue(p.waitState(9));
            if (!(Boolean) p.get("inputLocked")) {
                break;
            }
            p.frames(30);
            p.key(Phone.FIRE);
            assertTrue(p.waitState(2));
        }
        assertFalse("lost", (Boolean) p.get("inputLocked"));
        assertTrue(((Long) p.get("startTime")) >= 30000L);
        // Any one-colour 2x2 is level 1's shape: play (retrying a lost try) until one is built and swept.
        for (int t = 0; t < 8 && !(Boolean) p.get("inputLocked"); t++) {
            retry(p);
            for (int i = 0; i < 100 && p.getInt("state") == 4; i++) {
                Keys.drop(p, i);
            }
            assertTrue(p.waitState(9));
        }
        assertTrue("cleared", (Boolean) p.get("inputLocked"));
        assertEquals((byte) 1, p.call("readByte", 124));
        p.frames(30);
        p.key(Phone.FIRE);
        assertTrue(p.waitState(2));
        assertEquals(5, p.getInt("nextScreen"));
        assertEquals(2, p.call("getItemCount"));
    }
}
