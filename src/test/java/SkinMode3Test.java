import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

/** Mode 3: one chosen skin and its best score, kept over a restart. */
public class SkinMode3Test {
    @Test
    public void mode3PlaysTheChosenSkinAndKeepsItsBestAfterARestart() throws Exception {
        String home = Files.createTempDirectory("rms").toFile().getPath();
        Phone p = Keys.modesMenu(home);
        Keys.pick(p, 3);
        assertTrue("skin list", p.waitState(25));
        // 1-3-6-0 lists all six skins for this visit; up twice picks the third.
        thirdSkin(p);
        assertTrue(p.waitState(4));
        assertEquals(2, p.getInt("currentLevel"));
        Keys.playUntilScore(p);
        int best = p.getInt("skinIndex");
        Keys.quit(p);
        assertTrue(p.waitState(2));
        assertEquals(best, p.call("readInt", 83 + 4 * 2));
        Keys.exit(p);
        p = Keys.modesMenu(home);
        Keys.pick(p, 3);
        assertTrue(p.waitState(25));
        thirdSkin(p);
        assertTrue(p.waitState(4));
        assertEquals(best, p.getInt("skinIndex"));
    }

    /** The list ignores keys while it scrolls, so each step waits for the scroll to end. */
    private static void thirdSkin(Phone p) throws Exception {
        p.keys('1', '3', '6', '0');
        for (int key : new int[] {Phone.UP, Phone.UP, Phone.FIRE}) {
            p.key(key);
            p.frames(10);
        }
    }
}
