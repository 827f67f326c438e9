import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** In play: pause stops the game clock, resume goes on, a hide/show pauses with the music kept, quit leaves. */
public class PauseTest {
    @Test
    public void pauseResumeAndQuit() throws Exception {
        Phone p = GameEndTest.toPlay(true);
        p.key(Phone.SOFT_LEFT);
        assertTrue("pause", p.waitState(5));
        assertEquals(3, p.getInt("nextScreen"));
        long clock = (Long) p.get("frameTime");
        p.frames(10);
        assertEquals("clock stands still", clock, p.get("frameTime"));
        p.key(Phone.FIRE);
        assertTrue("resumed", p.waitState(4));
        p.frames(10);
        assertTrue("clock runs", (Long) p.get("frameTime") > clock);
        assertEquals(Player.STARTED, ((Player) p.get("player")).getState());
        // The phone hides the canvas (a call), then shows it again.
        for (String m : new String[] {"hideNotify", "showNotify"}) {
            java.lang.reflect.Method notify = p.game.getDeclaredMethod(m);
            notify.setAccessible(true);
            notify.invoke(p.canvas);
        }
        assertTrue("paused by the phone", p.waitState(5));
        // Volume item: down four times, then right.
        int volume = p.getInt("soundOption");
        p.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT);
        assertEquals((volume + 1) % 4, p.getInt("soundOption"));
        // Controls: switch to B and confirm, back in the pause menu; then resume.
        p.keys(Phone.UP, Phone.FIRE);
        p.frames(20);
        p.keys(Phone.RIGHT, Phone.FIRE);
        p.frames(20);
        p.keys(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertTrue("resumed", p.waitState(4));
        p.key(Phone.FIRE);
        assertEquals("fire turns an unturned piece clockwise (controls B)", 1400, GameEndTest.x0(p));
        p.frames(10);
        Player player = (Player) p.get("player");
        assertEquals("music restarted", Player.STARTED, player.getState());
        // The emulator's VolumeControl keeps no level: the volume the game applied is checked.
        assertEquals((volume + 1) % 4, p.getInt("activeSoundOption"));
        p.key(Phone.SOFT_LEFT);
        assertTrue(p.waitState(5));
        p.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        p.frames(20);
        p.key(Phone.FIRE);
        assertTrue("result", p.waitState(9));
        p.frames(30);
        p.key(Phone.FIRE);
        assertTrue("menu", p.waitState(2));
    }
}
