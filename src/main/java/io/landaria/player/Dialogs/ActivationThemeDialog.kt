/*
 * Activation code entry for a single store theme, passed in the arguments under "theme". onCreate
 * reads the theme early, because the views, verification and callbacks all use its id. The
 * subtitle is rewritten as HTML with a clickable link. Verification calls checkThemeLicense with
 * the code, the theme id and the last stored code. Acceptance stores markers and the code under
 * keys prefixed with the theme id and, if the state still allows it, opens a ThemeBoundKeyDialog;
 * a failed check marks the theme as not applied.
 */
package io.landaria.player.Dialogs

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import io.dropp.player.R
import io.reactivex.Observable
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.StoreEntryActivity
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.models.StoreEntryData
import io.landaria.player.Fragments.withArguments
import io.landaria.player.Helpers.securePreferences
import io.landaria.player.MainActivity
import java.util.concurrent.Callable

/**
 * Диалог ввода кода для темы
 */

class ActivationThemeDialog : AbsActivationCodeDialog() {
    private lateinit var storeEntry: StoreEntryData

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getOnSiteView().text = Html.fromHtml("<u>player.example/themes</u>")
        // The replace is case-sensitive, so only exact matches of the domain in the subtitle
        // become the link.
        getSubTitleView().text = Html.fromHtml(getString(R.string.activation_code_subtitle).replace("player.example", "<a href=\"http://player.example/themes\">player.example/themes</a>", false))
        // The movement method makes the link clickable, and the transparent highlight color hides
        // the tap highlight.
        getSubTitleView().movementMethod = LinkMovementMethod.getInstance()
        getSubTitleView().highlightColor = 0
    }

    override fun getActivationSource(): String {
        return "player.example/themes"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        storeEntry = arguments!!.getParcelable("theme")!!
    }

    override fun onCodeAccepted() {
        with(storeEntry.id) {
            // Each key is the theme id followed by a fixed suffix, so entries for different themes
            // don't collide.
            securePreferences.set(this + AbsMainActivity.getThemeKey(), "ok")
            securePreferences.set(this + AbsMainActivity.getAppliedKey(), "ok")
            securePreferences.set(this + AbsMainActivity.getCodeKey(), getCode()!!)
        }

        // Preferences are written before this check, so the unlock persists even when the
        // follow-up dialog cannot be shown.
        if (isStateInvalid()) {
            return
        }

        // The host must be a StoreEntryActivity, or the cast throws.
        val act = activity as StoreEntryActivity
        dismiss()
        val d = ThemeBoundKeyDialog.newInstance(true, storeEntry)
        d.show(act.supportFragmentManager, ThemeBoundKeyDialog::class.java.simpleName)
    }

    override fun shouldShowChangedView(): Boolean {
        return false
    }

    override fun requestVerification(code: String): Observable<Boolean> {
        val emptyId =
                securePreferences.get(MainActivity.getLastCodeKey())
        return Observable.fromCallable(Callable {
            LandariaApi.checkThemeLicense(code, storeEntry.id, emptyId)
        })
    }

    override fun onLinkedClick() {
        val dialog = ThemeBoundKeyDialog.newInstance((false), storeEntry)
        dialog.show(activity!!.supportFragmentManager, ThemeBoundKeyDialog::class.java.simpleName)
    }

    override fun onCheckFailed(error: String) {
        super.onCheckFailed(error)
        // Only the applied marker is reset; the theme and code entries from an earlier acceptance
        // remain.
        securePreferences.set(storeEntry.id + AbsMainActivity.getAppliedKey(), "no")
    }

    companion object {
        fun newInstance(data: StoreEntryData, code: String? = null): ActivationThemeDialog {
            val dialog = ActivationThemeDialog()
            dialog.withArguments {
                putParcelable("theme", data)
                // Unlike ActivationCodeDialog, the "code" key is left out entirely when no code is
                // given.
                if (code != null) {
                    putString("code", code)
                }
            }
            return dialog
        }
    }
}
