// Stand-in for Facebook Audience Network's com.facebook.ads.AudienceNetworkAds.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    /** This stand-in starts no process of its own, so no process is ever its ads process. */
    public static boolean isInAdsProcess(Context context) {
        return false;
    }
}
