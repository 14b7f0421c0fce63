/*
 * Builds an Audience Network banner sized by itemsSize and reports its load outcome to the base
 * class callbacks. Only case 3 depends on screen height, and any value outside 0–3 throws.
 * saveLastIndex detaches and destroys the view. isLoaded always returns false, while loadAd, pause
 * and resume do nothing, so none of these methods issues a request.
 */
package io.landaria.player.Helpers.ad;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;

import io.reactivex.Observable;
import io.landaria.player.AbsMainActivity;
import io.landaria.player.Utils.ThemeUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class FacebookBannerController extends BannerController<com.facebook.ads.AdView> {

    public FacebookBannerController(AbsMainActivity activity, String placement,
                                    Function1<Object, Unit> loadListener,
                                    Function1<? super Integer, Unit> errorListener) {
        super(activity, placement, loadListener, errorListener);
    }

    @Override
    protected Observable<com.facebook.ads.AdView> createAdView(final AbsMainActivity context, int itemsSize) {
        final AdSize size;
        switch (itemsSize) {
            case 0:
                size = AdSize.BANNER_HEIGHT_50;
                break;
            case 1:
                size = AdSize.RECTANGLE_HEIGHT_250;
                break;
            case 2:
                size = AdSize.BANNER_HEIGHT_50;
                break;
            case 3:
                // Screens under 850dp tall get the 50-height banner and taller ones get the
                // 90-height banner, so 800dp gives BANNER_HEIGHT_50.
                if (context.getResources().getConfiguration().screenHeightDp < 850)
                    size = AdSize.BANNER_HEIGHT_50;
                else
                    size = AdSize.BANNER_HEIGHT_90;
                break;
            default:
                // Any itemsSize outside 0–3 fails here, before a view is built.
                throw new IllegalStateException();
        }
        final com.facebook.ads.AdView adView = new com.facebook.ads.AdView(context, getPlacement(), size);
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // The error message, or null when no error object arrives, goes to the callback
                // returned by getOnAdLoaded.
                getOnAdLoaded().invoke(adError == null ? null : adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The size's height in dp is converted to pixels before it reaches
                // getOnIndexChanged.
                getOnIndexChanged().invoke(ThemeUtils.dpToPx(size.getHeight()));
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        return Observable.just(adView);
    }

    @Override
    public void saveLastIndex() {
        super.saveLastIndex();
        if (getAdView() != null) {
            getAdView().setAdListener(null);
            getAdView().destroy();
            setAdView(null);
        }
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public void loadAd() {
        final com.facebook.ads.AdView adView = getAdView();
        if (adView != null) {
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

}
