import static org.junit.Assert.assertTrue;

/** Key paths shared by the mode tests. */
final class Keys {
    /** Phone.toMenu, then main menu item 1: the game modes menu. */
    static Phone modesMenu(String home) throws Exception {
        Phone p = Phone.toMenu(home, false);
        pick(p, 1);
        return p;
    }

    /** Moves the cursor of the open menu down to the item and selects it. */
    static void pick(Phone p, int item) throws Exception {
        for (int i = 0; i < 12 && ((int[]) p.get("counters"))[p.getInt("nextScreen")] != item; i++) {
            p.key(Phone.DOWN);
        }
        p.key(Phone.FIRE);
        p.frames(20);
    }

    /** Moves the falling piece to one of eight places across the board (by i) and drops it. */
    static void drop(Phone p, int i) throws Exception {
        int side = (i * 3) % 8 - 4;
        for (int k = 0; k < Math.abs(side) * 2 && p.getInt("state") == 4; k++) {
            p.key(side < 0 ? Phone.LEFT : Phone.RIGHT);
        }
        Object piece = p.get("activeLevel");
        java.lang.reflect.Field row = piece.getClass().getField("row");
        // Down until the next piece appears above the board.
        for (int k = 0, r = -9; k < 20 && row.getInt(piece) >= r && p.getInt("state") == 4; k++) {
            r = row.getInt(piece);
            p.key(Phone.DOWN);
        }
    }

    /** Drops pieces over the board until the game has scored. */
    static void playUntilScore(Phone p) throws Exception {
        for (int i = 0; i < 40 && p.getInt("resultTimer") == 0 && p.getInt("state") == 4; i++) {
            drop(p, i);
        }
        assertTrue("scored", p.getInt("resultTimer") > 0);
    }

    /** The 1-3-6-0 key sequence counts a target's worth of squares: the next skin loads. */
    static void nextSkin(Phone p) throws Exception {
        p.keys('1', '3', '6', '0');
        assertTrue(p.waitState(4));
    }

    /** Pause, quit to the menu, yes. */
    static void quit(Phone p) throws Exception {
        p.key(Phone.SOFT_LEFT);
        assertTrue(p.waitState(5));
        pick(p, 2);
        p.key(Phone.FIRE);
    }

    /** From the game modes menu: back to the main menu, exit, yes; waits until the MIDlet is gone. */
    static void exit(Phone p) throws Exception {
        p.key(Phone.SOFT_RIGHT);
        p.frames(20);
        pick(p, 7);
        p.key(Phone.FIRE);
        for (int i = 0; i < 300 && p.midlet.getClass().getField("midlet").get(null) != null; i++) {
            Thread.sleep(20);
        }
    }
}
