import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Free versus the CPU: the CPU plays its side, the player beats every opponent, avatars unlock. */
public class VersusTest {
    @Test
    public void cpuPlaysAndBeatingOpponentsUnlocksAvatars() throws Exception {
        // Game modes, versus.
        Phone p = Keys.modesMenu(null);
        Keys.pick(p, 2);
        for (int i = 0; i < 100 && p.getInt("state") != 4; i++) {
            p.frames(5);
            if (p.getInt("state") == 21) {
                p.key(Phone.FIRE);
            }
        }
        assertEquals(8, p.getInt("boardY"));
        // The player keeps still, so the CPU clears far more squares and the dividing line moves
        // towards the player (a one-colour piece on the player's side may push it back a step).
        for (int i = 0; i < 300 && p.getInt("state") == 4 && p.getInt("boardY") >= 8; i++) {
            p.frames(5);
        }
        assertTrue("the CPU's clears push the line", p.getInt("boardY") < 8);
        byte[] save = (byte[]) p.get("saveBuffer");
        // A real win against the CPU takes long play; the code's own 1-3-6-0 in play wins a round.
        int wins = 0;
        for (int i = 0; i < 600 && p.getInt("state") != 28; i++) {
            p.frames(5);
            int s = p.getInt("state");
            if (s == 4) {
                p.keys('1', '3', '6', '0');
            } else if (s == 9) {
                wins |= 1 << p.getInt("stageIndex");
                assertEquals("avatars after beating opponent " + p.getInt("stageIndex"), p.getInt("stageIndex") + 5, save[10]);
                short[] table = (short[]) p.get("bonusTable");
                assertEquals("the result screen shows the avatar just unlocked", save[10] - 1, table[34 + p.getInt("stageIndex") * 7]);
                p.key(Phone.FIRE);
            } else if (s == 21 || s == 11) {
                p.key(Phone.FIRE);
            }
        }
        assertEquals("all opponents beaten", 28, p.getInt("state"));
        assertEquals("opponents 0..4 beaten", 31, wins);
        assertEquals(9, save[10]);
        p.frames(30);
        p.key(Phone.FIRE);
        assertTrue(p.waitState(2));
        // Back to the main menu, options, change name, then the avatar grid: left from avatar 0
        // wraps to the last one, unlocked now.
        p.key(Phone.SOFT_RIGHT);
        p.frames(20);
        p.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        p.frames(20);
        p.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(p.waitState(13));
        p.key(Phone.SOFT_LEFT);
        assertTrue(p.waitState(14));
        p.keys(Phone.LEFT, Phone.FIRE);
        assertTrue(p.waitState(2));
        assertEquals(8, save[9]);
    }
}
