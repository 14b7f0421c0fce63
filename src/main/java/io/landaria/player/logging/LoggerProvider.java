/*
 * Supplies the shared Logger and builds a crash handler from an Android Context.
 */
package io.landaria.player.logging;

import android.content.Context;

public interface LoggerProvider {
    Logger getLogger();

    Thread.UncaughtExceptionHandler createCrashHandler(Context context);
}
