import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game starts as the phone starts it: splash, loading, the sound prompt, then the title. */
public class StartTest {
    @Test
    public void bootsToSoundPromptThenTitle() throws Exception {
        Phone p = Phone.boot(null);
        assertTrue("sound prompt", p.waitState(8));
        p.key(Phone.SOFT_LEFT);
        assertTrue("title", p.waitState(1));
    }
}
