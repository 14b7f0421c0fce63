/*
 * Logging contract with tagged info, warning and verbose calls, formatted arguments, and error
 * calls keyed by a string, optionally carrying a throwable.
 */
package io.landaria.player.logging;

public interface Logger {
    void info(String tag, String message, Object... args);

    void warn(String tag, String message, Object... args);

    void logException(String key, Throwable cause);

    void errorFormat(String key, String message, Object... args);

    void error(String key, String message, Throwable e);

    void verbose(String tag, String message);
}
