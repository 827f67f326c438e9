/*
 * Plays mode 1, starting at skin 0. Each skin change should alter currentSong, moveTime and the
 * score field, while resultTimer, the running score, never falls. Once the board fills, the
 * unlocked-skins screen and then the records should show this score ranked first and saved.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Mode 1: the skins in order, the unlocked-skin list and the top-10 records. */
public class SkinMode1Test {
    @Test
    public void mode1PlaysTheSkinsInOrderAndRanksTheScore() throws Exception {
        Phone p = Keys.modesMenu(null);
        Keys.pick(p, 1);
        assertTrue(p.waitState(4));
        assertEquals(0, p.getInt("currentLevel"));
        // Skin 0's values, kept to compare after the change.
        int song = p.getInt("currentSong"), tempo = p.getInt("moveTime"), background = p.getInt("score");
        Keys.playUntilScore(p);
        int score = p.getInt("resultTimer");
        Keys.nextSkin(p);
        assertEquals(1, p.getInt("currentLevel"));
        assertNotEquals(song, p.getInt("currentSong"));
        assertNotEquals(tempo, p.getInt("moveTime"));
        assertNotEquals(background, p.getInt("score"));
        assertTrue("score kept", p.getInt("resultTimer") >= score);
        Keys.nextSkin(p);
        assertEquals(2, p.getInt("currentLevel"));
        // Drop pieces until the board is full.
        for (int i = 0; i < 400 && p.getInt("state") == 4; i++) {
            p.key(Phone.DOWN);
        }
        assertTrue(p.waitState(9));
        p.frames(30);
        p.key(Phone.FIRE);
        assertTrue("newly unlocked skins", p.waitState(27));
        // Reaching skin 2 leaves 2 stored at save byte 123.
        assertEquals((byte) 2, p.call("readByte", 123));
        p.key(Phone.FIRE);
        assertTrue("records", p.waitState(12));
        // The score should rank first on the first records page, stored as an int at 161 with the
        // name "A" that Phone.toMenu entered at 219.
        assertEquals(1, p.getInt("lineCount"));
        assertEquals(1, p.getInt("bestStage"));
        assertEquals(p.getInt("resultTimer"), p.call("readInt", 161));
        assertEquals("A", p.call("readString", 219));
        p.key(Phone.FIRE);
        assertTrue(p.waitState(2));
    }
}
