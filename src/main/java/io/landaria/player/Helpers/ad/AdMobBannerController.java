/*
 * Builds an AdMob banner whose size depends on the itemsSize case, wraps it in an Observable, and
 * sends load results to the base class callbacks. The loaded flag is shared between loadAd, which
 * clears it before each request, and the listener, which sets it on success. isLoaded is therefore
 * true only between a successful load and the next loadAd or teardown. saveLastIndex detaches and
 * destroys the view and clears it, after which loadAd, pause and resume do nothing.
 */
package io.landaria.player.Helpers.ad;

import android.annotation.SuppressLint;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.Observable;
import io.landaria.player.AbsMainActivity;
import io.landaria.player.App;
import io.landaria.player.Utils.ThemeUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AdMobBannerController extends BannerController<AdView> {

    /**
     * Set by the listener on success and cleared by loadAd; it is read together with the view's
     * presence.
     */
    private boolean loaded;

    public AdMobBannerController(AbsMainActivity context, String placement,
                                 Function1<Object, Unit> loadListener,
                                 Function1<? super Integer, Unit> errorListener) {
        super(context, placement, loadListener, errorListener);
    }

    @Override
    protected Observable<AdView> createAdView(final AbsMainActivity context, int itemsSize) {
        final AdView view = new AdView(context);
        view.setAdUnitId(getPlacement());
        AdSize adSize;
        switch (itemsSize) {
            // Smart banner when it is preferred or required. Otherwise the banner is full width
            // with the height AdViews.getAdSize picks from screen height, so a 720dp screen gets
            // FULL_BANNER's height. The smart-banner branch inside getAdSize is never reached from
            // here.
            case 0:
                if (ThemeUtils.isSmartBannerPreferred() || ThemeUtils.isSmartBannerRequired())
                    adSize = AdSize.SMART_BANNER;
                else
                    adSize = new AdSize(AdSize.FULL_WIDTH, AdViews.getAdSize(context).getHeight());
                break;
            case 1:
                adSize = AdSize.MEDIUM_RECTANGLE;
                break;
            case 2:
                adSize = AdSize.BANNER;
                break;
            default:
                adSize = AdSize.SMART_BANNER;
        }
        AdSize size = adSize;
        view.setAdSize(adSize);
        view.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                getOnAdLoaded().invoke(errorCode);
            }

            @Override
            public void onAdLoaded() {
                loaded = true;
                // Reports the chosen size's height in pixels, computed at load time with the
                // application instance.
                getOnIndexChanged().invoke(size.getHeightInPixels(App.Companion.getInstance()));
            }
        });
        return Observable.just(view);
    }

    @Override
    public void saveLastIndex() {
        // The base class runs first, then the listener is removed before destroy so no callback
        // reaches this controller for a destroyed view.
        super.saveLastIndex();
        AdView adView = getAdView();
        if (adView != null) {
            adView.setAdListener(null);
            adView.destroy();
            setAdView(null);
        }
    }

    @Override
    public boolean isLoaded() {
        final AdView adView = getAdView();
        return adView != null && loaded;
    }

    /**
     * Resets loaded so isLoaded stays false until this request succeeds; any throwable from
     * building or issuing the request is recorded to Crashlytics instead of propagating.
     */
    @SuppressLint("CheckResult")
    @Override
    public void loadAd() {
        try {
            final AdView adView = getAdView();
            if (adView != null) {
                loaded = false;
                adView.loadAd(AdController.Companion.createAdRequest());
            }
        } catch (Throwable throwable) {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        }
    }

    @Override
    public void pause() {
        final AdView adView = getAdView();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void resume() {
        final AdView adView = getAdView();
        if (adView != null) {
            adView.resume();
        }
    }
}
