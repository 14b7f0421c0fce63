/*
 * Dispatches broadcasts to callbacks chosen by intent action. register maps each action to a
 * callback and returns this, so calls can be chained. Call createIntentFilter after all
 * registrations, because the filter contains only the actions registered at that moment. onReceive
 * looks up the intent's action and runs the matching callback.
 */
package io.landaria.player.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class MultipleBroadcastReceiver extends BroadcastReceiver {
    private final HashMap<String, Function1<? super Intent, Unit>> receivers = new HashMap<>();

    public final IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        for (String action : this.receivers.keySet()) {
            intentFilter.addAction(action);
        }
        return intentFilter;
    }

    public final MultipleBroadcastReceiver register(Function1<? super Intent, Unit> callback, String... actions) {
        for (String action : actions) {
            // Registering an action again replaces its earlier callback.
            this.receivers.put(action, callback);
        }
        return this;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Function1<? super Intent, Unit> callback = this.receivers.get(action);
        // Actions with no registered callback are ignored.
        if (callback != null) {
            callback.invoke(intent);
        }
    }
}
