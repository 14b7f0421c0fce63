/*
 * Holds process-wide theme state in static fields: the current ThemeInfo, a dark-theme flag and a
 * Firebase Remote Config, each returned exactly as its setter stored it. It also derives a short
 * theme name and checks for system night mode.
 */
package io.landaria.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.dropp.player.R;

import kotlin.text.StringsKt;

public final class ThemeHelper {

    @SuppressLint("StaticFieldLeak")
    public static FirebaseRemoteConfig remoteConfig;

    private static ThemeInfo currentTheme;

    private static boolean darkTheme;


    public static final ThemeInfo getCurrentTheme() {
        return currentTheme;
    }

    public static final boolean isDarkTheme() {
        return darkTheme;
    }

    /**
     * With a string, returns the text after the first dot: Skin1.jfrost gives jfrost, and a string
     * with no dot comes back whole. With null, only the two listed styles map to names, and any
     * other resource gives classic.
     */
    public static final String getThemeName(String theme, int themeRes) {
        if (theme == null) {
            switch (themeRes) {
                case R.style.Skin1_jfrost: return "jfrost";
                case R.style.Skin1_black: return "black";
                default: return "classic";
            }
        } else {
            int index = StringsKt.indexOf(theme, ".", 0, false);
            if (index != -1) {
                return theme.substring(index + 1);
            }
            return theme;
        }
    }

    public static final FirebaseRemoteConfig getRemoteConfig() {
        FirebaseRemoteConfig firebaseRemoteConfig = remoteConfig;
        if (firebaseRemoteConfig != null) {
            return firebaseRemoteConfig;
        }
        // throw null raises a NullPointerException, so setRemoteConfig must be called before this
        // getter or remoteConfig().
        throw null;
    }

    public static final FirebaseRemoteConfig remoteConfig() {
        return getRemoteConfig();
    }

    public static final void setRemoteConfig(FirebaseRemoteConfig config) {
        remoteConfig = config;
    }

    public static final void setCurrentTheme(ThemeInfo theme) {
        currentTheme = theme;
    }

    public static final void setDarkTheme(boolean dark) {
        darkTheme = dark;
    }


    public static final boolean isNightMode(Context ctx) {
        Resources resources = ctx.getResources();
        if (resources != null) {
            Configuration configuration = resources.getConfiguration();
            // 0x30 masks the night bits of uiMode, and 32 is the night-yes value. A null Resources
            // or Configuration counts as not night.
            if (configuration != null && (configuration.uiMode & 0x30) == 32) {
                return true;
            }
        }
        return false;
    }
}
