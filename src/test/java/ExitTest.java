import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Exit asks first: no stays in the menu, yes ends the program with the record saved. */
public class ExitTest {
    @Test
    public void declineStaysAndYesSavesTheRecord() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        Phone p = MenuTest.toMenu(home.getPath());
        // Visiting links sets byte 7 in memory only; the popup's item 1 leads back to the menu.
        p.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(p.waitState(23));
        p.keys(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE);
        assertTrue(MenuTest.menu(p, 0));
        p.keys(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        for (int i = 0; i < 100 && p.getInt("bestPage") != 4; i++) {
            p.frames(1);
        }
        assertEquals("asks", 4, p.getInt("bestPage"));
        p.key(Phone.SOFT_RIGHT);
        assertTrue("no: stays", MenuTest.menu(p, 0));
        p.key(Phone.FIRE);
        p.frames(10);
        p.key(Phone.FIRE);
        assertTrue("yes: ends", MenuTest.ended(p));
        Phone again = Phone.boot(home.getPath());
        assertTrue(again.waitState(8));
        assertEquals("saved on exit", 1, ((byte[]) again.get("saveBuffer"))[7]);
    }
}
