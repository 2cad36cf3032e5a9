/*
 * The app's log: each line goes to android.util.Log under one tag and into a short in-memory
 * tail that the debug share includes.
 */
package app.teldetra;

import java.util.ArrayDeque;

/** Logging over android.util.Log, keeping the last lines for the debug share. */
public final class Log {
    static final String TAG = "Palaver";
    private static final ArrayDeque<String> TAIL = new ArrayDeque<>();

    public static void i(String s) {
        android.util.Log.i(TAG, s);
        keep(s);
    }

    public static void e(String s, Throwable t) {
        android.util.Log.e(TAG, s, t);
        keep(s + ": " + t);
    }

    private static synchronized void keep(String s) {
        if (TAIL.size() >= 200) TAIL.removeFirst();
        TAIL.addLast(s);
    }

    /** The kept lines, oldest first. */
    static synchronized String tail() { return String.join("\n", TAIL); }

    private Log() {}
}
