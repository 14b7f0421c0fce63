/*
 * Wraps a deferred startService call as a Runnable. It holds the context and intent, and at run
 * time starts the service only if the app reports isForegroundOrOldOs.
 */
package io.landaria.player.Services;

import android.content.Context;
import android.content.Intent;

import io.landaria.player.App;

/**
 * Стартует сервис через context.startService(intent), если приложение это разрешает.
 */
public final class StartServiceRunnable implements Runnable {
    final Context context;
    final Intent intent;

    public StartServiceRunnable(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public final void run() {
        // The check happens when run executes, not at construction. If it fails, the intent is
        // dropped without a retry.
        if (App.Companion.getApp().isForegroundOrOldOs()) {
            context.startService(intent);
        }
    }
}
