/*
 * Plays versus, which is game mode 5, and loses twice. The first retry prompt is answered yes and
 * the second no. lose() presses Down until play ends, then waits for the result screen and for
 * bestPage to reach 4, which marks the prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A lost game asks whether to retry: yes plays again, no goes back to the menus. */
public class RetryTest {
    static void lose(Phone p) throws Exception {
        // Up to 400 drops while state 4 holds, enough to fill the board.
        for (int i = 0; i < 400 && p.getInt("state") == 4; i++) {
            p.key(Phone.DOWN);
        }
        assertTrue("result screen", p.waitState(9));
        for (int i = 0; i < 3000 && p.getInt("bestPage") != 4; i++) {
            Thread.sleep(10);
        }
        assertEquals("retry prompt", 4, p.getInt("bestPage"));
        p.frames(3);
    }

    @Test
    public void retryYesThenNo() throws Exception {
        // Game modes, versus.
        Phone p = Keys.modesMenu(null);
        Keys.pick(p, 2);
        assertTrue("briefing", p.waitState(21));
        // Fire up to 20 times to step through the briefing pages.
        for (int i = 0; i < 20 && p.getInt("state") == 21; i++) {
            p.key(Phone.FIRE);
        }
        assertTrue("versus", p.waitState(4));
        assertEquals(5, p.getInt("gameMode"));
        lose(p);
        p.key(Phone.FIRE);
        // Yes passes through state 11 before play resumes.
        assertTrue("ready again", p.waitState(11));
        assertTrue("playing again", p.waitState(4));
        lose(p);
        p.key(Phone.SOFT_RIGHT);
        assertTrue("menus", p.waitState(2));
    }
}
