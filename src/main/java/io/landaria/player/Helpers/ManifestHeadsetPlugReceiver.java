/*
 * Broadcast receiver that passes headset-plug intents to HeadsetPlugUtils.handlePlay. It does so
 * only when ThemeHelper.isDarkTheme() returns false and the device runs API 26 or later; otherwise
 * the broadcast is ignored.
 */
package io.landaria.player.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import io.landaria.player.ThemeHelper;
import io.landaria.player.Utils.HeadsetPlugUtils;

public final class ManifestHeadsetPlugReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ThemeHelper.isDarkTheme() && Build.VERSION.SDK_INT >= 26) {
            HeadsetPlugUtils headsetPlugUtils = HeadsetPlugUtils.INSTANCE;
            headsetPlugUtils.handlePlay(context, intent, "android.intent.action.HEADSET_PLUG");
        }
    }
}
