/*
 * Runs actions conditionally, using values stored in the app's shared preferences. runThrottled
 * keeps a last-run timestamp for each key and runs the action again only after the interval has
 * passed. runOnce keeps a boolean flag for each key and skips the action once that flag is set.
 */
package io.landaria.player.Fragments.local;

import io.marketing.dialogs.MarketingDialogUtils;
import io.landaria.player.App;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PreferenceActionsKt {
    public static /* synthetic */ void runThrottled$default(Function0 action, String key, long interval, int mask, Object unused) {
        // Bit 4 of the mask marks the interval as omitted, so one day from getDayMillis is used
        // instead; for example, mask 4 ignores the passed interval.
        runThrottled(action, key, (mask & 4) != 0 ? MarketingDialogUtils.INSTANCE.getDayMillis() : interval);
    }

    // Runs the action only if more than the given interval has passed since the last run stored under the key
    public static final void runThrottled(Function0<Unit> action, String key, long interval) {
        long lastRun = App.Companion.getPreferences().getLong(key, 0);
        long currentTimeMillis = System.currentTimeMillis();
        if (lastRun + interval < currentTimeMillis) {
            action.invoke();
            // The timestamp is saved only after the action returns, so an action that throws is
            // not recorded and runs again on the next call.
            App.Companion.getPreferences().edit().putLong(key, currentTimeMillis).apply();
        }
    }

    /**
     * Returns true only when the action ran; the flag is written after invoke, so a throwing
     * action leaves it unset.
     */
    public static final boolean runOnce(Function0<Unit> action, String key) {
        if (App.Companion.getPreferences().getBoolean(key, false)) {
            return false;
        }
        action.invoke();
        App.Companion.getPreferences().edit().putBoolean(key, true).apply();
        return true;
    }
}
