/*
 * Runs a store row's download: it resets the row's percentage label and progress bar, greys out
 * the install button and clears its click handler, then subscribes to the activity's download
 * progress for the item. Progress, error and final cleanup first check that the holder's tag still
 * equals the bound position, so a recycled holder never shows another row's state. On error the
 * button is rebound through InstallButtonBinder with a retry that calls startDownload again, and
 * on completion the caller's updateAction runs.
 */
package io.landaria.player.Activities

import android.view.View
import io.dropp.player.R
import io.landaria.player.Apis.models.StoreEntryData
import androidx.core.content.ContextCompat
import io.landaria.player.Utils.Errors

class DownloadStartAction(
    private val adapter: StoreActivity.StoreAdapter,
    private val holder: StoreActivity.StoreViewHolder,
    private val setProgressBarVisibility: ProgressVisibilityCallback,
    private val item: StoreEntryData,
    private val position: Int,
    private val canInstallState: InstallButtonBinder
) : (() -> Unit) -> Unit {

    override fun invoke(p1: () -> Unit) {
        startDownload(p1)
    }

    fun startDownload(updateAction: () -> Unit) {
        holder.downloadLeft.visibility = View.VISIBLE
        holder.downloadRight.visibility = View.VISIBLE
        setProgressBarVisibility.setProgressVisible(true)
        holder.downloadLeft.text = "0%"
        holder.progress.progress = 0

        holder.installButton.background = createRoundedBackground(
            ContextCompat.getColor(adapter.activity, R.color.store_button_inactive_bg),
            adapter.activity.resources.getDimension(R.dimen.store_bg_corner_radius)
        )
        holder.installButton.setText(R.string.store_loading)
        holder.installButton.setTextColor(
            ContextCompat.getColor(adapter.activity, R.color.store_button_inactive_text)
        )
        // With no listener, clicks on the button do nothing until a later bind sets one again.
        holder.installButton.setOnClickListener(null)

        // Read before the download starts, so the check on completion compares against the cache
        // size at the start.
        val userHasPricesBeenLoadedBefore = adapter.activity.priceCache.size > 1
        adapter.activity.downloadProgress(item)
            .doFinally {
                // The destroyed check keeps cleanup away from the views of a finished activity.
                val tag = holder.itemView.tag as Int?
                if (tag != null && tag == position && adapter.activity.isDestroyed.not()) {
                    holder.downloadLeft.visibility = View.GONE
                    holder.downloadRight.visibility = View.GONE
                    setProgressBarVisibility.setProgressVisible(false)
                }
            }
            .subscribe({ progress ->
                val tag = holder.itemView.tag as Int?
                if (tag != null && tag == position) {
                    // For example, a progress value of 42 shows "42%" and sets the bar to 42.
                    holder.downloadLeft.text = "$progress%"
                    holder.progress.progress = progress
                }
            }, { error ->
                Errors.toastErrorHandler(error)
                val tag = holder.itemView.tag as Int?
                if (tag != null && tag == position) {
                    holder.installButton.setText(R.string.download)
                    canInstallState.bindInstallButton(
                        { startDownload(it) },
                        updateAction
                    )
                }
            }, {
                updateAction()
                // Only when the cache is empty now and held at most one entry at the start does it
                // simulate a tap, which runs whatever listener updateAction left on the button.
                if (adapter.activity.priceCache.size == 0 && userHasPricesBeenLoadedBefore.not()) {
                    holder.installButton.performClick()
                }
            })
    }
}
