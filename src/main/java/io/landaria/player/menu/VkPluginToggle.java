/*
 * Flips the stored "vk_hidden" preference, treating an unset value as false, then posts a
 * plugin-changed event for listeners.
 */
package io.landaria.player.menu;

import android.app.Activity;

import org.greenrobot.eventbus.EventBus;

import io.landaria.player.App;
import io.landaria.player.Datas.args.ArgsBuilder;

public final class VkPluginToggle {
    public static final void toggleVkHidden(Activity activity) {
        // apply() saves the preference in the background, so the event may be posted before the
        // write reaches storage.
        App.Companion.getPreferences().edit().putBoolean("vk_hidden",
                !App.Companion.getPreferences().getBoolean("vk_hidden", false)).apply();
        EventBus.getDefault().post(new ArgsBuilder(".vk_plugin_changed"));
    }
}
