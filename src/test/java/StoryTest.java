import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Story mode: a new player clears the first track of world 0, then Continue after a restart. */
public class StoryTest {
    @Test
    public void firstTrackUnlocksTheNextEntryAndContinueStartsIt() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        Phone p = Phone.toMenu(home.getPath(), false);
        // Game modes, story, world 0.
        p.keys(Phone.DOWN, Phone.FIRE);
        p.frames(20);
        p.key(Phone.FIRE);
        p.frames(20);
        p.key(Phone.FIRE);
        assertTrue("tutorial prompt", p.waitState(24));
        p.key(Phone.FIRE);
        assertTrue("stage list", p.waitState(20));
        assertEquals(0, p.getInt("savedStage"));
        p.key(Phone.FIRE);
        byte[] save = (byte[]) p.get("saveBuffer");
        // Briefing steps, play (1-3-6-0 clears the page), page results, until back at the list.
        int pages = 0;
        for (int i = 0; i < 400 && !(pages > 0 && p.getInt("state") == 20); i++) {
            p.frames(5);
            int s = p.getInt("state");
            if (s == 4) {
                p.keys('1', '3', '6', '0');
            } else if (s == 19) {
                int page = p.getInt("stageCursor");
                assertTrue("medal of page " + page, save[19 + page] >= 1 && save[19 + page] <= 4);
                assertEquals("next entry still locked before the track ends", pages == 0 ? 0 : 1, save[16]);
                pages++;
                p.key(Phone.FIRE);
            } else if (s == 21) {
                p.key(Phone.FIRE);
            }
        }
        assertEquals("pages of the first track", 2, pages);
        assertEquals(1, save[16]);
        // The unlock animation moves the cursor onto the new entry and unlocks it.
        for (int i = 0; i < 100 && p.getInt("savedStage") != 1; i++) {
            p.frames(2);
        }
        assertEquals(1, p.getInt("savedStage"));
        assertEquals(1, p.getInt("selectedStage"));
        // All six skins take every track of a world; the record holds them as a long player's
        // would and is saved on exit.
        save[123] = 6;
        // Back to the main menu and exit (up twice from "game modes" wraps to exit).
        p.key(Phone.SOFT_RIGHT);
        p.frames(20);
        p.key(Phone.SOFT_RIGHT);
        p.frames(20);
        p.key(Phone.SOFT_RIGHT);
        p.frames(20);
        p.keys(Phone.UP, Phone.UP, Phone.FIRE);
        p.frames(20);
        p.key(Phone.FIRE);
        assertTrue(MenuTest.ended(p));
        Phone again = Phone.toMenu(home.getPath(), false);
        again.key(Phone.FIRE);
        assertTrue("tutorial prompt", again.waitState(24));
        again.key(Phone.FIRE);
        assertTrue("briefing of the saved entry", again.waitState(21));
        assertEquals(1, again.getInt("selectedStage"));
        assertEquals("track of entry 1", 1, again.getInt("stageIndex"));
        assertEquals("first page of track 1", 2, again.getInt("stageCursor"));
        save = (byte[]) again.get("saveBuffer");
        for (int i = 0; i < 400 && again.getInt("state") != 20; i++) {
            again.frames(5);
            int s = again.getInt("state");
            assertTrue("no new skin: all are unlocked", s != 22);
            if (s == 4) {
                again.keys('1', '3', '6', '0');
            } else if (s == 19 || s == 21) {
                again.key(Phone.FIRE);
            }
        }
        assertEquals(2, save[16]);
        assertEquals("skins kept", 6, save[123]);
    }
}
