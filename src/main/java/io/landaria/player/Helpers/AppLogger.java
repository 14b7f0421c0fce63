/*
 * Routes app logging to a Logger set through setLogger, always under a fixed tag. Every method
 * except verbose throws NullPointerException when no logger is set, so setLogger must run before
 * them. The logger level each method uses does not always match its name.
 */
package io.landaria.player.Helpers;

import io.landaria.player.logging.Logger;

import java.util.Arrays;

public final class AppLogger {
    /**
     * Null until setLogger is called; there is no default logger.
     */
    private static Logger logger;
    public static final AppLogger INSTANCE;
    private static String tag;

    static {
        tag = "splayer";
        INSTANCE = new AppLogger();
        tag = "splayer";
    }

    private AppLogger() {
    }

    public static void setLogger(Logger logger) {
        AppLogger.logger = logger;
    }

    /**
     * Sends the message to the logger's info level.
     */
    public static void debug(String message) {
        Logger current = logger;
        if (current == null) {
            throw null;
        }
        current.info(tag, message);
    }

    public static void error(String message, Throwable throwable) {
        Logger current = logger;
        if (current == null) {
            throw null;
        }
        current.error(tag, message, throwable);
    }

    /**
     * Sends the format and a copy of the arguments to the logger's errorFormat.
     */
    public static void debug(String format, Object... args) {
        Logger current = logger;
        if (current == null) {
            throw null;
        }
        current.errorFormat(tag, format, Arrays.copyOf(args, args.length));
    }

    public static void error(Throwable throwable) {
        Logger current = logger;
        if (current == null) {
            throw null;
        }
        current.logException(tag, throwable);
    }

    /**
     * Sends the message to the logger's warn level.
     */
    public static void info(String message) {
        Logger current = logger;
        if (current == null) {
            throw null;
        }
        current.warn(tag, message);
    }

    // Unlike the other methods, silently does nothing when no logger is set
    public static void verbose(String message) {
        Logger current = logger;
        if (current != null) {
            current.verbose(tag, message);
        }
    }
}
