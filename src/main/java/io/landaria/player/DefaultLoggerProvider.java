/*
 * Provides a logging setup that does nothing. The logger discards every call, and the crash
 * handler is whatever default handler Thread already has, so installing it changes nothing. A
 * singleton factory creates the provider.
 */
package io.landaria.player;

import android.content.Context;

import io.landaria.player.logging.Logger;
import io.landaria.player.logging.LoggerProvider;

public final class DefaultLoggerProvider implements LoggerProvider {

    @Override
    public Logger getLogger() {
        // A new logger is built on each call; it has no state, so any instance behaves the same.
        return new NoOpLogger();
    }

    @Override
    public Thread.UncaughtExceptionHandler createCrashHandler(Context context) {
        // Returns null when no default handler has been set.
        return Thread.getDefaultUncaughtExceptionHandler();
    }

    public static final class NoOpLogger implements Logger {

        NoOpLogger() {
        }

        @Override
        public void logException(String tag, Throwable throwable) {

        }

        @Override
        public void errorFormat(String tag, String message, Object... args) {

        }

        @Override
        public void error(String tag, String format, Throwable throwable) {

        }

        @Override
        public void warn(String tag, String format, Object... args) {

        }

        @Override
        public void info(String tag, String format, Object... args) {

        }

        @Override
        public void verbose(String tag, String message) {

        }
    }

    public static final class LoggerProviderFactory {

        public static final LoggerProviderFactory INSTANCE = new LoggerProviderFactory();

        private LoggerProviderFactory() {
        }

        public final LoggerProvider createProvider() {
            return new DefaultLoggerProvider();
        }
    }
}
