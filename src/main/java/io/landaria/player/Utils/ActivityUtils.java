/*
 * Builds URLs with extra referrer query parameters and starts activities, showing a toast instead
 * of crashing when no app can handle the intent.
 */
package io.landaria.player.Utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import io.dropp.player.R;
import io.landaria.player.Services.CommonReceiver;

import java.util.Map;

public final class ActivityUtils {

    public static final String appendQuery(String url, Map<String, String> query) {

        return url + (kotlin.text.StringsKt.contains((CharSequence) url, (CharSequence) "?", false) ? "&" : "?") + CommonReceiver.Companion.buildReferrerParams(query);
    }

    /**
     * Starts an activity without throwing if no app can handle the intent.
     */
    public static final void startActivitySafely(final Activity activity, final Intent intent) {

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            ToastUtils.INSTANCE.show(R.string.fnct_not_available);
        }
    }
}
