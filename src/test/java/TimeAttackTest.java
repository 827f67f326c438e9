/*
 * Plays time attack's first run, skin 7, dropping pieces until the clock ends. It expects a win
 * after at least 30000 in startTime, with boardX saved as an int at 107 and "A" at 305. A second
 * boot on the same folder should read the same values back through the records screen.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

/** Time attack (mode 4): the shortest run ends when its clock runs out; its best survives a restart. */
public class TimeAttackTest {
    @Test
    public void shortestRunEndsAtZeroAndKeepsItsBest() throws Exception {
        String home = Files.createTempDirectory("rms").toFile().getPath();
        Phone p = Keys.modesMenu(home);
        Keys.pick(p, 4);
        Keys.pick(p, 0);
        assertTrue(p.waitState(4));
        assertEquals(7, p.getInt("currentLevel"));
        for (int i = 0; i < 200 && p.getInt("state") == 4; i++) {
            Keys.drop(p, i);
        }
        assertTrue(p.waitState(9));
        // Running out of time counts as a win: inputLocked stays true.
        assertTrue("time up ends as a win", (Boolean) p.get("inputLocked"));
        assertTrue(((Long) p.get("startTime")) >= 30000L);
        int count = p.getInt("boardX");
        assertEquals(count, p.call("readInt", 107));
        assertEquals("A", p.call("readString", 305));
        p.frames(30);
        p.key(Phone.FIRE);
        assertTrue(p.waitState(2));
        assertEquals(4, p.getInt("nextScreen"));
        p.key(Phone.SOFT_RIGHT);
        p.frames(20);
        Keys.exit(p);
        // Same folder, so the file-based record store from the first run is read.
        p = Keys.modesMenu(home);
        // Back from game modes to the main menu, where entry 5 opens the records.
        p.key(Phone.SOFT_RIGHT);
        p.frames(20);
        Keys.pick(p, 5);
        assertTrue("records", p.waitState(12));
        // Right twice turns to records page 2, the time attack table.
        p.keys(Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, p.getInt("lineCount"));
        assertEquals(count, p.call("readInt", 107));
        assertEquals("A", p.call("readString", 305));
    }
}
