/**
 * Reports an error that the game catches and otherwise ignores.
 */
public final class ErrorLog {
    public static void log(Throwable t) {
        System.err.println("error: " + t);
        t.printStackTrace();
    }
}
