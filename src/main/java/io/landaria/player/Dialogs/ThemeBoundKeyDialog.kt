/*
 * Binds a purchased theme to an account by checking a license key, building on BaseBoundKeyDialog.
 * Secure preference entries are keyed by the theme's store id plus a suffix from AbsMainActivity.
 * On sign-in success the account and a verified flag are stored, the open activation dialog is
 * closed, and the hosting StoreEntryActivity's activation may be reset.
 */
package io.landaria.player.Dialogs

import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import io.reactivex.Observable
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.StoreEntryActivity
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.models.StoreEntryData
import io.landaria.player.Fragments.withArguments
import io.landaria.player.Helpers.securePreferences
import java.util.concurrent.Callable

class ThemeBoundKeyDialog : BaseBoundKeyDialog() {
    private lateinit var storeEntry: StoreEntryData

    override fun getStoredBound(): String? = securePreferences.get(storeEntry.id +
            AbsMainActivity.boundSuffix)

    override fun onBindSuccess() {
        dismiss()
    }

    /**
     * fromCallable defers the license check until subscription, so the base decides which thread
     * makes the network call.
     */
    override fun requestBinding(accountName: String, key: String) = Observable.fromCallable(Callable {
        LandariaApi.checkThemeLicense(accountName, storeEntry.id, key)
    })

    override fun onSignInSuccess() {
        val skinDetailsActivity = activity as StoreEntryActivity
        val id = this.storeEntry.id
        securePreferences.set(id + AbsMainActivity.accountSuffix, accountName)
        securePreferences.set(id + AbsMainActivity.verifiedSuffix, "ok")
        val activationDialog = skinDetailsActivity.supportFragmentManager.findFragmentByTag(ActivationThemeDialog::class.java.simpleName) as DialogFragment?
        activationDialog?.dismiss()
        dismiss()
        // Complements onDismiss, which resets activation only when the right button is colored and
        // the entry is approved.
        if (isRightButtonColored.not()) {
            skinDetailsActivity.resetActivation()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fails fast when the "skin" argument is missing; newInstance always sets it, and
        // storeEntry must be set here before any other method reads it.
        storeEntry = arguments!!.getParcelable("skin")!!
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (isRightButtonColored && storeEntry.isApproved) {
            (activity as StoreEntryActivity).resetActivation()
        }
    }

    companion object {

        fun newInstance(bindElseAlready: Boolean, themeData: StoreEntryData): ThemeBoundKeyDialog =
                ThemeBoundKeyDialog().withArguments {
                    putBoolean("bindElseAlready", bindElseAlready)
                    putParcelable("skin", themeData)
                }
    }

}
