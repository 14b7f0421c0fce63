/*
 * Sends analytics events to Firebase Analytics. sendEvent builds a fresh Bundle, lets the optional
 * callback fill it, and logs it under the event name using the Firebase instance obtained for the
 * app.
 */
package io.landaria.player.Helpers.Analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.landaria.player.App;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class FirebaseAnalyticManager implements AnalyticManager {
    @Override
    public void sendActivated(String title) {
        AnalyticManager.DefaultImpls.sendActivated(this, title);
    }

    @Override
    public void sendEvent(String eventName, Function1<? super Bundle, Unit> fillParams) {
        Bundle bundle = new Bundle();
        // A null callback still logs the event, with an empty bundle.
        if (fillParams != null) {
            fillParams.invoke(bundle);
        }
        FirebaseAnalytics.getInstance(App.Companion.getInstance()).logEvent(eventName, bundle);
    }

    @Override
    public void sendClickMenu(String title) {
        AnalyticManager.DefaultImpls.sendClickMenu(this, title);
    }
}
