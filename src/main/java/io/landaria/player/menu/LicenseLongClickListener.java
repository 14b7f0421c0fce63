/*
 * Long-pressing a view sets the app-wide license state from the license check and then broadcasts
 * the outcome on the default EventBus.
 */
package io.landaria.player.menu;

import android.view.View;

import org.greenrobot.eventbus.EventBus;

import io.landaria.player.App;
import io.landaria.player.Datas.args.ArgsBuilder;
import io.landaria.player.Datas.enums.LicenseChecker;
import io.landaria.player.Datas.enums.ResolvedLicense;

final class LicenseLongClickListener implements View.OnLongClickListener {
    public static final LicenseLongClickListener INSTANCE = new LicenseLongClickListener();

    @Override
    public final boolean onLongClick(View it) {
        // A failed check stores Locked and a passing check stores Unlocked, so the stored value
        // always follows the current check result.
        if (!LicenseChecker.isLicensed(App.Companion.getInstance().getLicense())) {
            App.Companion.getInstance().setLicense(ResolvedLicense.Locked);
        } else {
            App.Companion.getInstance().setLicense(ResolvedLicense.Unlocked);
        }
        EventBus.getDefault().post(new ArgsBuilder(".license_resolved"));
        // Returning true consumes the long press, so no click or other handling follows it.
        return true;
    }
}
