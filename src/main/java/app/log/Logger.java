/*
 * Writes messages to Android's log under ImageLoader.TAG. Every public call funnels into println,
 * which drops everything while logging is off, fills format arguments and appends a throwable's
 * stack trace. Debug lines also need setDebugEnabled(true), because the debug flag starts false.
 */
package app.log;

import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Manages logging
 *  
 */
public final class Logger {
    private static volatile boolean enabled = true;
    private static volatile boolean debugEnabled;

    public static void debug(String message, Object... args) {
        if (debugEnabled) {
            println(Log.DEBUG, null, message, args);
        }
    }

    public static void error(String message, Object... args) {
        println(Log.ERROR, null, message, args);
    }

    public static void errorThrowable(Throwable throwable) {
        println(Log.ERROR, throwable, null);
    }

    public static void info(String message, Object... args) {
        println(Log.INFO, null, message, args);
    }

    private static void println(int priority, Throwable throwable, String message, Object... args) {
        if (!enabled) return;

        // Formatting runs only when arguments are given, e.g. ("took %d ms", 12) gives "took 12
        // ms"; without arguments a message with a bare % is logged as is.
        if (args.length > 0) message = String.format(message, args);

        if (throwable != null) {
            // errorThrowable passes no message, so the throwable's own message is used, followed
            // by a newline and the stack trace.
            if (message == null) message = throwable.getMessage();
            message = String.format("%1$s\n%2$s", message, Log.getStackTraceString(throwable));
        }

        Log.println(priority, ImageLoader.TAG, message);


    }
    public static void setDebugEnabled(boolean enableDebugLogging) {
        debugEnabled = enableDebugLogging;
    }

    public static void warn(String message, Object... args) {
        println(Log.WARN, null, message, args);
    }
}
