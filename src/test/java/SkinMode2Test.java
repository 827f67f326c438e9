/*
 * Unlocks four skins in mode 1, which leaves 4 at byte 123 and opens mode 2. Mode 2, game mode 2,
 * starts on a skin from 0 to 3 and moves to a different one. Quitting saves resultTimer as an int
 * at byte 79.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Mode 2: opened by four unlocked skins, random skin order, best at byte 79. */
public class SkinMode2Test {
    @Test
    public void mode2OpensWithFourSkinsAndPlaysThemInRandomOrder() throws Exception {
        Phone p = Keys.modesMenu(null);
        Keys.pick(p, 1);
        assertTrue(p.waitState(4));
        for (int i = 0; i < 4; i++) {
            Keys.nextSkin(p);
        }
        Keys.quit(p);
        // Result, newly unlocked skins, the one-time notice, records: OK until the menus.
        for (int i = 0; i < 8 && !(p.getInt("state") == 2 && p.getInt("stateFrame") > 5); i++) {
            p.frames(30);
            p.key(Phone.FIRE);
        }
        assertEquals((byte) 4, p.call("readByte", 123));
        // Landing on the main menu (id 0) means entry 1 is picked to open game modes first.
        if (p.getInt("nextScreen") == 0) {
            Keys.pick(p, 1);
        }
        Keys.pick(p, 6);
        assertTrue(p.waitState(4));
        assertEquals(2, p.getInt("gameMode"));
        int skin = p.getInt("currentLevel");
        assertTrue(skin >= 0 && skin < 4);
        Keys.playUntilScore(p);
        int score = p.getInt("resultTimer");
        Keys.nextSkin(p);
        assertNotEquals(skin, p.getInt("currentLevel"));
        // Only the four unlocked skins can come next.
        assertTrue(p.getInt("currentLevel") < 4);
        assertTrue("score kept", p.getInt("resultTimer") >= score);
        Keys.quit(p);
        assertTrue(p.waitState(2));
        assertEquals(p.getInt("resultTimer"), p.call("readInt", 79));
    }
}
