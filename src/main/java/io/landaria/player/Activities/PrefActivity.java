/*
 * Shows the settings screen: a fresh start puts a PrefFragment in the content container, then the
 * sliding menu mode, title and icon, a theme flag and the navigation bar color are set.
 */
package io.landaria.player.Activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import io.dropp.player.R;
import io.landaria.player.Fragments.PrefFragment;
import io.landaria.player.Helpers.SystemBarTinter;
import io.landaria.player.Utils.ThemeUtils;

public class PrefActivity extends CoverBackgroundActivity {

    private boolean checkBgColored;

    public final boolean isCheckBgColored() {
        return this.checkBgColored;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // Skipped on recreation, where the fragment manager has already restored the fragment.
        if (savedInstanceState == null) {
            PrefFragment fragment = new PrefFragment();
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content, fragment);
            transaction.commitAllowingStateLoss();
        }

        this.setResult(-1);
        // Tablets get touch mode 2 and other devices get mode 1.
        this.getSlidingMenu().setTouchModeAbove(ThemeUtils.INSTANCE.isTablet() ? 2 : 1);
        this.setTitleAndIcon(this.getString(R.string.settings), R.attr.menu_ic_settings, true);
        // Defaults to false when the theme lacks the attribute.
        this.checkBgColored = ThemeUtils.INSTANCE.resolveBoolean(R.attr.pref_check_bg_colored, this, false);
        SystemBarTinter tinter = this.getSystemBarTinter();
        if (tinter != null) {
            tinter.updateColors(R.attr.navbar_pref_activity_color, null);
        }

    }
}
