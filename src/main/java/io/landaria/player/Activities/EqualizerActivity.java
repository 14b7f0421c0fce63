/*
 * Hosts the equalizer screen. On a fresh start it places an EqualizerAllFragment in the content
 * container, then sets up the sliding menu, title, bar colors and an ad banner. It listens to app
 * preferences from initViews until onDestroy and recreates itself when the language or theme path
 * changes. Ads pass through the license and screen-size gate in initAdController, both from
 * initViews and again once a license is resolved.
 */
package io.landaria.player.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import io.dropp.player.R;
import io.dropp.player.fragments.EqualizerAllFragment;
import io.landaria.player.App;
import io.landaria.player.Datas.enums.LicenseChecker;
import io.landaria.player.Datas.enums.ResolvedLicense;
import io.landaria.player.Helpers.SystemBarTinter;
import io.landaria.player.Utils.ThemeUtils;

public class EqualizerActivity extends CoverBackgroundActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These theme flags are valid only after initViews. Each is resolved with a false default, so
     * the initial true of circleTextColored becomes false when the theme lacks that attribute.
     */
    private boolean circleButtonColored;

    private boolean buttonColored;

    private boolean circleTextColored = true;

    private final void showEqualizerFragment() {
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.replace(io.dropp.player.R.id.content, new EqualizerAllFragment());
        // commitAllowingStateLoss lets the transaction run even after the activity state was
        // saved, where commit would throw.
        transaction.commitAllowingStateLoss();
    }

    public final boolean isButtonColored() {
        return this.buttonColored;
    }

    public final boolean isCircleButtonColored() {
        return this.circleButtonColored;
    }

    public final boolean isCircleTextColored() {
        return this.circleTextColored;
    }

    /**
     * Binds the playing service, whose audio engine the equalizer screens drive.
     */
    public final void setupEqualizer() {
        bindPlayingService();
    }

    @Override
    public int computeMarginTop(int current, int marginTop, boolean recursion) {
        return marginTop;
    }

    @Override
    public void onLicenseResolved(ResolvedLicense license) {
        super.onLicenseResolved(license);
        // Runs the ad gate again so that it is also checked against the resolved license.
        initAdController();
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        this.circleButtonColored = ThemeUtils.INSTANCE.resolveBoolean(R.attr.equalizer_circle_button_active_colored, this, false);
        this.buttonColored = ThemeUtils.INSTANCE.resolveBoolean(R.attr.equalizer_button_active_colored, this, false);
        this.circleTextColored = ThemeUtils.INSTANCE.resolveBoolean(R.attr.equalizer_circle_text_active_colored, this, false);
        // Only a fresh start adds the fragment. After recreation the fragment manager has already
        // restored it, and replacing it would discard that restored instance.
        if (savedInstanceState == null) {
            this.showEqualizerFragment();
        }

        this.setResult(-1);
        // Tablets use touch mode 2 with no threshold. Phones use mode 0 with a 20 dp margin
        // threshold, converted to pixels first.
        if (ThemeUtils.INSTANCE.isTablet()) {
            this.getSlidingMenu().setTouchModeAbove(2);
        } else {
            this.getSlidingMenu().setTouchModeAbove(0);
            this.getSlidingMenu().setTouchmodeMarginThreshold(ThemeUtils.INSTANCE.dpToPx(20));
        }

        this.setTitleAndIcon(this.getString(R.string.equalizer), R.attr.menu_ic_equalizer, true);
        // The listener is registered here and removed in onDestroy, so changes are only seen while
        // this activity exists.
        App.Companion.getPreferences().registerOnSharedPreferenceChangeListener(this);
        SystemBarTinter tinter = this.getSystemBarTinter();
        if (tinter != null) {
            tinter.updateColors(R.attr.navbar_equalizer_activity_color, null);
        }

        ViewGroup bannerContainer;
        if (ThemeUtils.INSTANCE.isTablet()) {
            bannerContainer = (ViewGroup) findViewById(R.id.relativeContainer);
        } else {
            bannerContainer = (ViewGroup) this.findViewById(io.dropp.player.R.id.viewAnim);
        }
        this.setBannerContainer(bannerContainer);
        this.initAdController();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 729) {
            this.getMenuFragment().getCircleProgressColored();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.Companion.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (key == null) {
            return;
        }
        // Each hash case is confirmed with equals, so another key with the same hash does not
        // match. Either matching key recreates the activity so the new language or theme applies.
        // A null key returns before the switch.
        switch(key.hashCode()) {
            case -1613589672:
                if (key.equals("language")) {
                    this.recreate();
                }
                break;
            case 1099607404:
                if (key.equals("cur_theme_path_1")) {
                    this.recreate();
                }
        }
    }

    @Override
    public void initAdController() {
        // Ads load only when there is no license and the device is either a tablet or in portrait
        // with a screen wider than 340 dp. For example, an unlicensed phone in portrait that is
        // 360 dp wide passes, but the same phone in landscape does not.
        if (!LicenseChecker.isLicensed(App.Companion.getInstance().getLicense()) && (!ThemeUtils.INSTANCE.isLandscape() && ThemeUtils.INSTANCE.getScreenWidth(getWindowManager()) > ThemeUtils.INSTANCE.dpToPx(340) || ThemeUtils.INSTANCE.isTablet())) {
            super.initAdController();
        }
    }
}
