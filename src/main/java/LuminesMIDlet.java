import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: the phone creates this MIDlet, which shows a full-screen GameCanvas and
 * runs its main loop on a thread of its own.
 */
public final class LuminesMIDlet extends MIDlet {
    /** Set before GameCanvas is first touched, since GameCanvas's static initialiser reads it. */
    public static LuminesMIDlet midlet;
    private GameCanvas canvas;

    public LuminesMIDlet() {
        midlet = this;
    }

    protected void startApp() {
        // Called again after a pause: the running game is kept.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    /** Called from GameCanvas.run once the loop has ended and everything is saved. */
    public void destroyApp(boolean unconditional) {
        // The phone is asked to stop the loop when it destroys the MIDlet itself.
        GameCanvas.running = false;
        // A link chosen on the links screen is handed to the phone on exit.
        if (GameCanvas.exitRequested) {
            try {
                platformRequest(GameCanvas.errorMessage);
            } catch (Exception e) {
                ErrorLog.log(e);
            }
        }
        notifyDestroyed();
    }
}
