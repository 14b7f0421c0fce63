/*
 * Shows a banner ad at the top of a dialog, keeping at most one dialog banner per helper and
 * tearing it down with the dialog. showTopBannerAdIfNeed checks the session count and finds the
 * container, then asks the main activity's ad controller for a DialogAdBanner. Until an ad loads,
 * the controller's default view fills the container. A lifecycle observer registered at
 * construction destroys the banner and disposes the pending subscription when the dialog is
 * destroyed.
 */
package io.landaria.player.Helpers.ad

import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.dropp.player.R
import io.landaria.player.App
import io.landaria.player.Dialogs.BaseDialog
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.MainActivity
import io.landaria.player.ThemeHelper
import io.landaria.player.Utils.Errors

class BannerDialogHelper(val dialog: BaseDialog) {

    /**
     * The default banner shown as a placeholder; it is cleared once an ad loads.
     */
    var view: View? = null
    var container: ViewGroup? = null
        private set
    private var dialogBanner: AdController.DialogAdBanner? = null
    /**
     * Holds the subscription that creates dialogBanner, so ON_DESTROY can cancel it.
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()

    init {
        dialog.lifecycle.addObserver(object : androidx.lifecycle.GenericLifecycleObserver {
            override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
                // Teardown runs only on destroy: the observer unregisters itself, then releases
                // the banner and any pending creation.
                if (event == Lifecycle.Event.ON_DESTROY) {
                    dialog.lifecycle.removeObserver(this)
                    dialogBanner?.destroy()
                    if (!disposables.isDisposed) disposables.dispose()
                }
            }
        })
    }


    fun showTopBannerAdIfNeed(dialogView: View) {
        // Example: with a threshold of 3 and session_num 2 this returns early; from session 3 on
        // the banner proceeds.
        if (ThemeHelper.remoteConfig().getLong("show_dialog_ads_on_session") > App.preferences.getInt(
                "session_num",
                0
            )
        ) {
            return
        }
        this.container = dialogView.findViewById(R.id.dialogAdContainer)

        // Dialog layouts without that container get no banner.
        container ?: return

        // An existing banner is shown again rather than building a second one.
        if (dialogBanner != null) {
            dialogBanner!!.show()
        } else {
            // Only a MainActivity supplies the ad controller; other hosts skip the banner.
            val activity = dialog.activity as? MainActivity ?: return

            val disposable = activity.withAdController { adController ->
                adController.DialogAdBanner(
                    container!!,
                    onBannerShown = { adBanner, controller ->
                        AppLogger.verbose("ads: createDefaultAdView in dialog $view, ")
                        view = controller.getDefaultAdView()
                        view?.let {
                            // In addView(view, width, height), -1 is a MATCH_PARENT width, and the
                            // height matches a smart banner for this activity.
                            container?.addView(it, -1, com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(activity))
                            container?.visibility = View.VISIBLE
                        }
                    },
                    onAdLoaded = { controller ->
                        view?.takeIf {
                            // Kept only when the controller reports a list ad view; a null
                            // controller also removes it, because the check is != true.
                            activity.adController?.hasListAdView() != true
                        }?.let {
                            container?.removeView(it)
                            view = null
                        }
                    },
                    adUnitId = "ca-app-pub-0000000000000000/0000000000"
                )
            }.bindUntilEvent(dialog, Lifecycle.Event.ON_DESTROY)
                .subscribe(
                    { dialogBanner = it },
                    Errors.toastErrorHandler
                )
            // Added here so that ON_DESTROY disposes it even if no banner was ever delivered.
            disposables.add(disposable)
        }

    }
}
