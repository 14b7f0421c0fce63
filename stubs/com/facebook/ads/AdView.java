// Stand-in for Facebook Audience Network's com.facebook.ads.AdView: an empty banner view that
// never shows an ad (nothing here talks to a network).
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void destroy() {
        listener = null;
        removeAllViews();
    }
}
