/*
 * Supplies the storage, request and success steps for a license-binding dialog whose shared flow
 * sits in BaseBoundKeyDialog. A binding request is a deferred license check. On sign-in success it
 * unlocks the app's license state, posts a ".license_resolved" event, records the result in secure
 * preferences, and closes both this dialog and any open ActivationCodeDialog. The
 * "bindElseAlready" argument is set by createInstance and can be changed later with setBindMode.
 */
package io.landaria.player.Dialogs

import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import io.dropp.player.R
import io.reactivex.Observable
import io.landaria.player.App
import io.landaria.player.Datas.args.ArgsBuilder
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Helpers.securePreferences
import io.landaria.player.MainActivity
import io.landaria.player.Utils.ToastUtils
import org.greenrobot.eventbus.EventBus

class BoundKeyDialog : BaseBoundKeyDialog() {
    private var dismissCallback: BaseDialog.DialogCallback? = null

    override fun onSignInSuccess() {
        // Set before the event is posted, so a subscriber delivered on the posting thread already
        // reads Unlocked.
        App.instance.license = ResolvedLicense.Unlocked
        EventBus.getDefault().post(ArgsBuilder(".license_resolved"))
        securePreferences[MainActivity.LICENSE_STATUS] = "ok"
        securePreferences[MainActivity.LICENSE_CHECK_ACCOUNT_NAME] = accountName
        securePreferences["from"] = "purchase"

        ToastUtils.show(R.string.successfully)
        dismiss()

        // Looked up by the class simple name as its tag; if no such dialog is attached, the cast
        // yields null and nothing more is dismissed.
        val activationDialog = activity!!.supportFragmentManager
                .findFragmentByTag(ActivationCodeDialog::class.java.simpleName) as DialogFragment?
        activationDialog?.dismiss()
    }

    override fun onBindSuccess() {
        dismiss()
        ToastUtils.show(getString(R.string.successfully))
    }

    override fun getStoredBound(): String? = securePreferences["code"]

    /**
     * fromCallable defers the license check until subscription and emits its Boolean, or its
     * exception as an error.
     */
    override fun requestBinding(code: String, source: String): Observable<Boolean> =
            Observable.fromCallable(
                    ActivationCodeDialog.LicenseCheckCallable(code, source)
            )


    fun setBindMode(bind: Boolean) {
        // Writes into the existing arguments Bundle, so the dialog must come from createInstance;
        // otherwise the `!!` throws.
        arguments!!.putBoolean("bindElseAlready", bind)
    }

    fun setDismissCallback(dismissCallback: BaseDialog.DialogCallback) {
        this.dismissCallback = dismissCallback
    }

    override fun onDismiss(di: DialogInterface) {
        super.onDismiss(di)
        // Runs after the base dismissal on every dismissal path, including the dismiss() calls in
        // the success handlers.
        dismissCallback?.onAction()
    }

    companion object {
        fun createInstance(bindElseAlready: Boolean): BoundKeyDialog {
            val dialog = BoundKeyDialog()
            val args = Bundle()
            args.putBoolean("bindElseAlready", bindElseAlready)
            dialog.arguments = args
            return dialog
        }
    }
}
