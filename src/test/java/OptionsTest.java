import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Options: volume and the byte-329 setting are saved at once and read back at the next start. */
public class OptionsTest {
    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("/lumines.sav", false);
        byte[] saved = rs.getRecord(1);
        rs.closeRecordStore();
        return saved;
    }

    @Test
    public void changedOptionsAreKeptForTheNextStart() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        Phone p = MenuTest.toMenu(home.getPath());
        p.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue("options", MenuTest.menu(p, 7));
        // The setting at byte 329 (item 4), then volume (item 1): right steps Off to 1, left twice
        // wraps round to 3. Each is in the phone's record store at once, before any exit.
        p.keys(Phone.UP, Phone.UP, Phone.RIGHT);
        assertEquals(1, record()[329]);
        p.keys(Phone.UP, Phone.UP, Phone.UP, Phone.RIGHT, Phone.LEFT, Phone.LEFT);
        assertEquals(3, record()[8]);
        p.key(Phone.SOFT_RIGHT);
        assertTrue(MenuTest.menu(p, 0));
        p.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        p.frames(10);
        p.key(Phone.FIRE);
        assertTrue(MenuTest.ended(p));
        Phone again = Phone.boot(home.getPath());
        assertTrue(again.waitState(8));
        assertEquals("volume read back", 3, again.getInt("soundOption"));
        assertEquals("byte 329 read back", true, again.get("soundOn"));
    }
}
