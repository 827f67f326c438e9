import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A new player's first start: sound, title, name entry, avatar, main menu; then a second start. */
public class FirstRunTest {
    @Test
    public void nameAndAvatarAreKeptForTheNextStart() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        Phone p = Phone.boot(home.getPath());
        assertTrue(p.waitState(8));
        p.key(Phone.SOFT_RIGHT);
        assertTrue(p.waitState(1));
        p.key(Phone.FIRE);
        assertTrue("name entry", p.waitState(13));
        // A, B, C, then left twice from C onto the delete key (left of A wraps to it) and delete.
        p.keys(Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
        p.key(Phone.SOFT_LEFT);
        assertTrue("avatar grid", p.waitState(14));
        p.keys(Phone.RIGHT, Phone.FIRE);
        assertTrue("main menu", p.waitState(2));
        assertEquals("AB", p.get("playerName"));
        assertEquals(1, p.getInt("saveState"));
        // Exit: up wraps to the last item; OK, then yes.
        p.keys(Phone.UP, Phone.FIRE);
        p.frames(20);
        p.key(Phone.FIRE);
        for (int i = 0; i < 300 && p.midlet.getClass().getField("midlet").get(null) != null; i++) {
            Thread.sleep(20);
        }
        Phone again = Phone.boot(home.getPath());
        assertTrue(again.waitState(8));
        again.key(Phone.SOFT_RIGHT);
        assertTrue(again.waitState(1));
        again.key(Phone.FIRE);
        assertTrue("straight to the menu", again.waitState(2));
        assertEquals("AB", again.get("playerName"));
    }
}
