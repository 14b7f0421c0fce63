/*
 * Sends analytics events to several AnalyticManager instances at once. sendEvent forwards the same
 * name and parameter-filling callback to each manager in array order. sendActivated and
 * sendClickMenu go through the interface defaults, with this composite as the receiver.
 */
package io.landaria.player.Helpers.Analytics;

import android.os.Bundle;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CompositeAnalytics implements AnalyticManager {
    private final AnalyticManager[] managers;

    @Override
    public void sendActivated(String title) {
        AnalyticManager.DefaultImpls.sendActivated(this, title);
    }

    /**
     * The varargs array is stored as given, so a constructor call with no managers drops every
     * event.
     */
    public CompositeAnalytics(AnalyticManager... managers) {
        this.managers = managers;
    }

    @Override
    public void sendEvent(String eventName, Function1<? super Bundle, Unit> fillParams) {
        for (AnalyticManager manager : this.managers) {
            manager.sendEvent(eventName, fillParams);
        }
    }

    @Override
    public void sendClickMenu(String title) {
        AnalyticManager.DefaultImpls.sendClickMenu(this, title);
    }
}
