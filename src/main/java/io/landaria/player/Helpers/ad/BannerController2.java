/*
 * Holds the activity, ad unit id and the load and error callbacks that a banner subclass needs,
 * and exposes them through final getters. It only stores these references and starts no loading
 * itself.
 */
package io.landaria.player.Helpers.ad;

import io.landaria.player.AbsMainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public abstract class BannerController2 extends AdBannerController {
    private final AbsMainActivity activity;
    private final String adUnitId;
    private final Function1<Object, Unit> loadListener;
    private final Function1<Integer, Unit> errorListener;

    public BannerController2(AbsMainActivity activity,
                             String adUnitId,
                             Function1<Object, Unit> loadListener,
                             Function1<? super Integer, Unit> errorListener) {
        this.activity = activity;
        this.adUnitId = adUnitId;
        this.loadListener = loadListener;
        // The wildcard listener is cast unchecked to a fixed Function1<Integer, Unit> type so the
        // getter can return it. The listener accepts Integer or a supertype, so invoking it with
        // an Integer works.
        this.errorListener = (Function1<Integer, Unit>) errorListener;
    }
    public final AbsMainActivity getActivity() {
        return this.activity;
    }

    public final String getAdUnitId() {
        return this.adUnitId;
    }

    public final Function1<Object, Unit> getLoadListener() {
        return this.loadListener;
    }

    public final Function1<Integer, Unit> getErrorListener() {
        return this.errorListener;
    }

}
