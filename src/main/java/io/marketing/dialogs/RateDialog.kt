package io.marketing.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RatingBar
import io.dropp.player.R
import java.util.Locale

/**
 * Asks for a rating of the app; a rating at the threshold or above opens the app's store page.
 */
class RateDialog private constructor(private val activity: Activity,
                                     private val threshold: Float,
                                     private val listener: Builder.Listener?) {

    fun show() {
        val ratingBar = RatingBar(activity).apply {
            numStars = 5
            stepSize = 1f
        }
        val frame = FrameLayout(activity)
        frame.addView(ratingBar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        AlertDialog.Builder(activity)
                .setTitle(R.string.rate_dialog_title)
                .setView(frame)
                .setPositiveButton(R.string.rate_dialog_rate) { _, _ -> onRated(ratingBar.rating) }
                .setNegativeButton(R.string.rate_dialog_later, null)
                .show()
    }

    private fun onRated(rating: Float) {
        if (rating <= 0f) return
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("rated", true).apply()
        listener?.onRated(activity.packageName, Locale.getDefault().language, rating)
        if (rating >= threshold) {
            try {
                activity.startActivity(MarketingDialogUtils.createViewIntent("market://details?id=" + activity.packageName))
            } catch (ignored: ActivityNotFoundException) {
            }
        }
    }

    class Builder(private val activity: Activity) {
        private var threshold = 5f
        private var listener: Listener? = null

        fun threshold(threshold: Float): Builder {
            this.threshold = threshold
            return this
        }

        fun listener(listener: Listener): Builder {
            this.listener = listener
            return this
        }

        fun build() = RateDialog(activity, threshold, listener)

        interface Listener {
            fun onRated(pkg: String, language: String, rating: Float)
        }
    }

    companion object {
        private const val PREFS_NAME = "rate_dialog"

        /**
         * Counts the sessions that ask; every sessionsBetween-th one shows the dialog until the
         * app is rated.
         */
        fun shouldShow(sessionsBetween: Int, context: Context): Boolean {
            val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            if (preferences.getBoolean("rated", false)) return false
            val sessions = preferences.getInt("sessions", 0) + 1
            val show = sessions >= sessionsBetween
            preferences.edit().putInt("sessions", if (show) 0 else sessions).apply()
            return show
        }
    }
}
