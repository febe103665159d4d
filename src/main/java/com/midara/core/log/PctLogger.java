package com.midara.core.log;

import android.util.Log;

/**
 * Leveled logging for the library. Levels are android.util.Log's constants; a message below the
 * level set is dropped, and the rest go, with the caller's class and method, to an
 * AndroidDefaultLogger.
 */
public class PctLogger {
    private static final LoggerInterface sLogger = new AndroidDefaultLogger();
    /**
     * Volatile so a level set on one thread is seen by logging calls on others. The default INFO
     * drops debug messages.
     */
    private static volatile int sLogLevel = Log.INFO;

    public static void setLogLevel(int logLevel) {
        sLogLevel = logLevel;
    }

    public static void debug(String format, Object... args) {
        log(Log.DEBUG, null, format, args);
    }

    public static void info(String format, Object... args) {
        log(Log.INFO, null, format, args);
    }

    public static void warn(String format, Object... args) {
        log(Log.WARN, null, format, args);
    }

    public static void error(String format, Object... args) {
        log(Log.ERROR, null, format, args);
    }

    public static void error(Throwable e, String format, Object... args) {
        log(Log.ERROR, e, format, args);
    }

    private static void log(int logLevel, Throwable e, String format, Object... args) {
        // Levels compare as android.util.Log numbers (DEBUG 3, INFO 4, WARN 5, ERROR 6). With the
        // level at WARN, info(...) returns here and error(...) goes on.
        if (logLevel < sLogLevel) {
            return;
        }
        // As in AndroidDefaultLogger, the text is a format only when args are given.
        String msg = format;
        // A text such as "100% plain" is passed as-is. Formatting it could throw on the lone
        // percent sign.
        if (args != null && args.length > 0) {
            msg = String.format(format, args);
        }
        sLogger.log(logLevel, traceStack(), msg, e);
    }

    /**
     * The class and method of the first frame outside this class.
     */
    private static String traceStack() {
        // Frames from log and traceStack share this class name and are skipped, so the first other
        // frame is the code that called debug, info, warn or error.
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (!element.getClassName().equals(PctLogger.class.getName())) {
                return element.getClassName() + "." + element.getMethodName();
            }
        }
        // Reached only if every frame belongs to this class, which leaves the caller part empty.
        return "";
    }
}
