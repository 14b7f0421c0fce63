/*
 * Static banner helpers: choosing an AdMob size from screen height, and building a close button
 * that opens the purchase screen.
 */
package io.landaria.player.Helpers.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.google.android.gms.ads.AdSize;

import io.dropp.player.R;
import io.landaria.player.Activities.BuyActivity;
import io.landaria.player.Utils.ThemeUtils;

public final class AdViews {
    public static final AdSize getAdSize(final Context context) {
        if (ThemeUtils.isSmartBannerPreferred())
            return AdSize.SMART_BANNER;
        int screenHeightDp = context.getResources().getConfiguration().screenHeightDp;
        // With no smart-banner preference, screenHeightDp picks the size: 900 gives LEADERBOARD,
        // 760 gives FULL_BANNER and 600 gives BANNER.
        return screenHeightDp >= 850 ?
                AdSize.LEADERBOARD :
                screenHeightDp >= 700 ? AdSize.FULL_BANNER : AdSize.BANNER;
    }

    public static final ImageView createCloseButton(final Activity context) {
        ImageView close = new ImageView(context);
        close.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        close.setImageResource(R.drawable.ic_close_banner);
        // The icon is centred without scaling, with 15dp padding on the left and bottom only. A
        // tap starts BuyActivity with source set to banner_ic_close.
        close.setPadding(ThemeUtils.dpToPx(15), 0, 0, ThemeUtils.dpToPx(15));
        close.setOnClickListener(v -> context.startActivity(
                new Intent(context, BuyActivity.class).putExtra("source", "banner_ic_close")));
        return close;
    }
}
