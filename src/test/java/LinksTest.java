/*
 * Drives the links screen from the main menu with real key presses and reads the game's state by
 * reflection. It pages with wrap-around, opens and leaves the popup menu, and declines a link
 * before confirming one. It then expects the MIDlet to end with the fourth page's address both
 * stored and reported to the message listener.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Links: pages turn, the popup menu, a declined and a confirmed link that quits and opens it. */
public class LinksTest {
    @Test
    public void chosenLinkIsHandedToThePhone() throws Exception {
        // Written from the listener's thread and polled here, so a copy-on-write list is used.
        List<String> shown = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, e) -> shown.add(text));
        Phone p = MenuTest.toMenu(null);
        p.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue("links", p.waitState(23));
        assertEquals("badge gone", 1, ((byte[]) p.get("saveBuffer"))[7]);
        p.key(Phone.RIGHT);
        assertEquals(1, p.getInt("dropDistance"));
        // '4' steps left here, taking the page from 1 to 0; Left then wraps from 0 to page 3.
        p.keys('4', Phone.LEFT);
        assertEquals("left wraps to the last page", 3, p.getInt("dropDistance"));
        p.key(Phone.SOFT_LEFT);
        assertTrue("popup", MenuTest.menu(p, 10));
        p.key(Phone.SOFT_RIGHT);
        assertTrue(p.waitState(23));
        p.key(Phone.FIRE);
        // hardDrop goes true while the confirmation is asked; Soft Right declines and leaves state
        // 23.
        assertTrue("asks first", (Boolean) p.get("hardDrop"));
        p.key(Phone.SOFT_RIGHT);
        assertFalse((Boolean) p.get("hardDrop"));
        assertEquals(23, p.getInt("state"));
        p.keys(Phone.FIRE, Phone.FIRE);
        assertTrue("quits", MenuTest.ended(p));
        // URL-OPERATOR of game.jad, the fourth page's link.
        assertEquals("http://localhost/link4", p.get("errorMessage"));
        // Polls for at most 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && shown.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shown.toString(), shown.toString().contains("http://localhost/link4"));
    }
}
