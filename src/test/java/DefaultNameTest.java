import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Confirming the name entry with no letters typed gives the default name. */
public class DefaultNameTest {
    @Test
    public void anEmptyNameBecomesTheDefaultName() throws Exception {
        Phone p = Phone.boot(null);
        assertTrue(p.waitState(8));
        p.key(Phone.SOFT_LEFT);
        assertTrue(p.waitState(1));
        p.key(Phone.FIRE);
        assertTrue(p.waitState(13));
        p.key(Phone.SOFT_LEFT);
        assertTrue(p.waitState(14));
        assertEquals(((String[]) p.get("strings"))[99], p.get("playerName"));
    }
}
