import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: boots the real MIDlet in the headless emulator and reaches the game's static
 * state through the emulator's class loader, as a user's keys would.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public final MIDlet midlet;
    public final Object canvas;
    public final Class<?> game;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        Object current = null;
        for (int i = 0; i < 200 && ((current = Display.getDisplay(midlet).getCurrent()) == null
                || !current.getClass().getName().equals("GameCanvas")); i++) {
            Thread.sleep(50);
        }
        canvas = current;
        game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    }

    /** Starts the game; with a folder, the record store is kept in files there across starts. */
    public static Phone boot(String rmsHome) throws Exception {
        if (rmsHome != null) {
            System.setProperty("user.home", rmsHome);
        }
        Headless.main(new String[] {"--rms", rmsHome == null ? "memory" : "file", "--propertiesjad", "game.jad",
                "--appclasspath", "target/classes", "--resizableDevice", "240", "320", "LuminesMIDlet"});
        MIDlet m = null;
        for (int i = 0; i < 200 && (m = MIDletBridge.getCurrentMIDlet()) == null; i++) {
            Thread.sleep(50);
        }
        return new Phone(m);
    }

    /** A first start with keys: sound on or off, the title, the name "A" when asked, the first avatar; ends in the main menu. */
    public static Phone toMenu(String rmsHome, boolean sound) throws Exception {
        Phone p = boot(rmsHome);
        p.waitState(8);
        p.key(sound ? SOFT_LEFT : SOFT_RIGHT);
        p.waitState(1);
        p.key(FIRE);
        for (int i = 0; i < 300 && p.getInt("state") != 2 && p.getInt("state") != 13; i++) {
            p.frames(1);
        }
        if (p.getInt("state") == 13) {
            p.keys(FIRE, SOFT_LEFT);
            p.waitState(14);
            p.key(FIRE);
        }
        if (!p.waitState(2)) {
            throw new AssertionError("main menu not reached");
        }
        return p;
    }

    private Field field(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public Object get(String name) throws Exception {
        return field(name).get(null);
    }

    public int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    /** Calls a static method of GameCanvas whose parameters are all int (or none). */
    public Object call(String name, int... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                Object[] a = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    a[i] = m.getParameterTypes()[i] == boolean.class ? (Object) (args[i] != 0) : (Object) args[i];
                }
                return m.invoke(null, a);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void canvasKey(String method, int code) throws Exception {
        Method m = game.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(canvas, code);
    }

    /** Waits for the given number of painted frames. */
    public void frames(int n) throws Exception {
        long end = ((Long) get("frameCount")).longValue() + n;
        for (int i = 0; i < 2000 && ((Long) get("frameCount")).longValue() < end; i++) {
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key, a few frames apart, as a thumb would. */
    public void key(int code) throws Exception {
        canvasKey("keyPressed", code);
        // Released after one frame: a key still down on a third frame auto-repeats in play.
        frames(1);
        canvasKey("keyReleased", code);
        frames(2);
    }

    /** Keys one after another, a few frames apart: menus drop keys while their cursor moves. */
    public void keys(int... codes) throws Exception {
        for (int c : codes) {
            key(c);
            frames(3);
        }
    }

    /** Waits (with a generous bound) until paint() is in the given state; returns whether it got there. */
    public boolean waitState(int state) throws Exception {
        for (int i = 0; i < 3000; i++) {
            if (getInt("state") == state) {
                // A person reacts a few frames after a screen shows (some screens drop keys on their first frame).
                frames(3);
                return true;
            }
            Thread.sleep(10);
        }
        System.err.println("still in state " + getInt("state") + " frame " + getInt("stateFrame"));
        return false;
    }
}
