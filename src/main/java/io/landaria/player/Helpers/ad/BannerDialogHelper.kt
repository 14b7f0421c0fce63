package io.landaria.player.Helpers.ad

import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.k
import io.dropp.player.R
import io.landaria.player.App
import io.landaria.player.Dialogs.BaseDialog
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.MainActivity
import io.landaria.player.ThemeHelper
import io.landaria.player.Utils.Errors

/**
 * Shows an ad in the dialog's dialogAdContainer. The banner and its subscriptions are released
 * when the dialog reaches ON_DESTROY.
 */
class BannerDialogHelper(val dialog: BaseDialog) {

    var view: View? = null
    var container: ViewGroup? = null
        private set
    private var dialogBanner: AdController.DialogAdBanner? = null
    private val disposables = io.reactivex.disposables.a_2()

    init {
        dialog.b().a(object : androidx.lifecycle.f_2 {
            override fun a(owner: k, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    // The observer removes itself, so cleanup runs once.
                    dialog.b().b(this)
                    dialogBanner?.destroy()
                    if (!disposables.a()) disposables.c()
                }
            }
        })
    }


    fun showTopBannerAdIfNeed(dialogView: View) {
        // Ads appear only from the remote-configured session onward. With config 3 and session 2,
        // nothing is shown. A missing session_num counts as 0.
        if (ThemeHelper.remoteConfig.getInt("show_dialog_ads_on_session") > App.preferences.getInt(
                "session_num",
                0
            )
        ) {
            return
        }
        this.container = dialogView.findViewById(R.id.dialogAdContainer)

        // Layouts without the container show no ad.
        container ?: return

        // A repeat call reuses the existing banner instead of creating another.
        if (dialogBanner != null) {
            dialogBanner!!.show()
        } else {
            // Ads show only when the host is a MainActivity.
            val activity = dialog.v() as? MainActivity ?: return

            val disposable = com.trello.rxlifecycle3.e.a.a.a_2.a(activity.withAdController { adController ->
                adController.DialogAdBanner(
                    container!!,
                    onBannerShown = { adBanner, controller ->
                        AppLogger.verbose("ads: createDefaultAdView in dialog $view, ")
                        view = controller.getDefaultAdView()
                        view?.let {
                            container?.addView(it, -1, com.google.android.gms.ads.d_2.g.a(activity))
                            container?.visibility = View.VISIBLE
                        }
                    },
                    onAdLoaded = { controller ->
                        view?.takeIf {
                            // The fallback view is removed only when the activity's ad controller
                            // is not active.
                            activity.adController?.hasListAdView() != true
                        }?.let {
                            container?.removeView(it)
                            view = null
                        }
                    },
                    adUnitId = "ca-app-pub-0000000000000000/0000000000"
                )
            }, dialog, Lifecycle.Event.ON_DESTROY)
                .a(
                    { dialogBanner = it },
                    Errors.toastErrorHandler
                )
            disposables.b(disposable)
        }

    }
}
