/*
 * Activation code entry that unlocks the app license. Verification wraps a blocking checkLicense
 * call in an Observable; subscribing to it is left to the base class. On acceptance the license is
 * marked unlocked, the code is stored in securePreferences and an analytics event is sent. Then a
 * BoundKeyDialog opens in bind mode, and its dismissal posts a license-resolved event on the
 * default EventBus.
 */
package io.landaria.player.Dialogs

import android.content.Context
import android.os.Bundle
import android.view.View
import io.dropp.player.R
import io.reactivex.Observable
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.App
import io.landaria.player.Datas.args.ArgsBuilder
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Fragments.withArguments
import io.landaria.player.Helpers.securePreferences
import io.landaria.player.MainActivity
import io.landaria.player.Utils.ToastUtils
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.Callable

@Suppress("LeakingThis") // All views inflated in onViewCreated.

/**
 * Диалог ввода кода
 */

class ActivationCodeDialog : AbsActivationCodeDialog() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getOnSiteView().setText(R.string.landaria_url)
    }

    override fun getActivationSource(): String {
        return "player.example/buy"
    }

    /**
     * This dialog is dismissed before the follow-up dialog is shown, and the dismiss callback is
     * set only after show.
     */
    override fun onCodeAccepted() {
        App.instance.license = ResolvedLicense.Unlocked
        // Throws if the base class has no code at this point.
        saveLicense(activity!!, getCode()!!)
        App.analyticManager.sendEvent("code")
        ToastUtils.show(R.string.successfully)
        dismiss()
        val dialog = BoundKeyDialog.createInstance(true)
        dialog.setBindMode(true)
        dialog.show(activity!!.supportFragmentManager, BoundKeyDialog::class.java.simpleName)
        dialog.setDismissCallback(LicenseResolvedCallback())
    }

    override fun shouldShowChangedView(): Boolean {
        return true
    }

    override fun requestVerification(code: String): Observable<Boolean> {
        // The check receives the entered code and a null source.
        return Observable.fromCallable(LicenseCheckCallable(code, null))
    }

    override fun onLinkedClick() {
        val dialog = BoundKeyDialog.createInstance(false)
        dialog.showDialog(activity!!.supportFragmentManager, "BoundKeyDialog")
    }

    /**
     * Обработчик состояния успешно разрешеной лицензии.
     */
    class LicenseResolvedCallback : BaseDialog.DialogCallback {
        /**
         * Lets other components learn the license was resolved through the ".license_resolved"
         * event key.
         */
        override fun onAction() {
            EventBus.getDefault().post(ArgsBuilder(".license_resolved"))
        }
    }

    /**
     * Holds the code and source so that fromCallable runs the network check only when subscribed.
     */
    class LicenseCheckCallable(private val code: String?, private val source: String?) : Callable<Boolean> {

        override fun call(): Boolean {
            return LandariaApi.checkLicense(code, source)
        }

    }

    companion object {
        /**
         * The "code" key is written even when the code is null.
         */
        fun newInstance(analyticSource: String, code: String? = null): ActivationCodeDialog {
            val dialog = ActivationCodeDialog()
            dialog.withArguments {
                putString("source", analyticSource)
                putString("code", code)
            }
            return dialog
        }

        /**
         * Writes three entries: the ok marker, the code itself, and "purchase" as the origin.
         */
        fun saveLicense(context: Context, code: String) {
            securePreferences.set(MainActivity.getOkKey(), "ok")
            securePreferences.set(MainActivity.getLicenseCodeKey(), code)
            securePreferences.set("from", "purchase")
        }
    }
}
