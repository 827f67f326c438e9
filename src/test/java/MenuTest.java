/*
 * Provides helpers other tests share for waiting on menus and on the MIDlet's end, plus a walk
 * through the main menu. menu() steps one frame at a time until state 2 shows the wanted id and
 * menuCount and bestPage are back to zero. ended() polls the MIDlet class's static midlet field
 * until it is null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu: moving with wrap-around, entries that open and Back; help and about scroll. */
public class MenuTest {
    /** Phone.toMenu, with the menu's opening animation over. */
    static Phone toMenu(String home) throws Exception {
        Phone p = Phone.toMenu(home, false);
        assertTrue(menu(p, 0));
        return p;
    }

    /** Waits until menu id is shown in state 2 with its animation over. */
    static boolean menu(Phone p, int id) throws Exception {
        // Bounded at 500 frames. The result checks only state and id, so it can be true while the
        // counters are still non-zero.
        for (int i = 0; i < 500 && (p.getInt("state") != 2 || p.getInt("nextScreen") != id
                || p.getInt("menuCount") != 0 || p.getInt("bestPage") != 0); i++) {
            p.frames(1);
        }
        // Two more frames, as in waitState, so the next key meets a settled screen.
        p.frames(2);
        return p.getInt("state") == 2 && p.getInt("nextScreen") == id;
    }

    /** Waits (a generous bound) until the MIDlet has ended. */
    static boolean ended(Phone p) throws Exception {
        // The static field is read through the MIDlet's own class, which the emulator's loader
        // loaded; the wait is at most 500 × 20 ms = 10 s.
        for (int i = 0; i < 500 && p.midlet.getClass().getField("midlet").get(null) != null; i++) {
            Thread.sleep(20);
        }
        return p.midlet.getClass().getField("midlet").get(null) == null;
    }

    @Test
    public void entriesOpenAndBackReturns() throws Exception {
        Phone p = toMenu(null);
        // The array is read once and kept by reference, so cursor[0] shows the live item after
        // each key.
        int[] cursor = (int[]) p.get("counters");
        p.key(Phone.UP);
        // Eight items, 0 to 7: Up from the first wraps to 7. Down wraps to 0, and '8' then moves
        // down again to 1.
        assertEquals("up wraps to the last item", 7, cursor[0]);
        p.keys(Phone.DOWN, '8');
        assertEquals("down wraps to the first", 1, cursor[0]);
        p.key(Phone.FIRE);
        assertTrue("game modes", menu(p, 2));
        p.key(Phone.SOFT_RIGHT);
        assertTrue(menu(p, 0));
        // '8' twice moves from item 1 to item 3, which opens menu 7.
        p.keys('8', '8', Phone.FIRE);
        assertTrue("options", menu(p, 7));
        p.key(Phone.SOFT_RIGHT);
        assertTrue(menu(p, 0));
        // Item 4 opens menu 9, whose first entry opens the help text.
        p.keys('8', Phone.FIRE, Phone.FIRE);
        assertTrue("help text", p.waitState(16));
        assertEquals(101, p.getInt("optionsMode"));
        p.keys(Phone.DOWN, '8');
        int y = p.getInt("scrollY");
        // Scrolling down lowers scrollY.
        assertTrue("scrolled down", y < 115);
        p.key(Phone.UP);
        assertTrue("scrolled up", p.getInt("scrollY") > y);
        p.key(Phone.SOFT_RIGHT);
        assertTrue(menu(p, 9));
        p.key(Phone.SOFT_RIGHT);
        assertTrue(menu(p, 0));
        p.keys('8', Phone.FIRE);
        assertTrue("records", p.waitState(12));
        p.key(Phone.SOFT_RIGHT);
        assertTrue(menu(p, 0));
        p.keys('8', Phone.FIRE);
        assertTrue("about", p.waitState(16));
        assertEquals(104, p.getInt("optionsMode"));
        // game.jad says MIDlet-Version: 1.0.0.
        assertTrue(((String[]) p.get("strings"))[104].endsWith("VERSION 1.0.0"));
        y = p.getInt("scrollY");
        p.frames(12);
        // With no key pressed for 12 frames, scrollY still drops.
        assertTrue("scrolls by itself", p.getInt("scrollY") < y);
        p.key(Phone.SOFT_RIGHT);
        assertTrue(menu(p, 0));
    }
}
