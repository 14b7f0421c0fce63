/*
 * Sets the install button of one store row for an entry that needs no download. Theme entries get
 * an update, applied or apply state, picked from the activation check and from whether the entry
 * is the current theme. The vk entry switches between delete and install labels, and any other
 * entry shows an inactive installed label with no click handler. Each branch sets background,
 * text, text color and click listener together, so a recycled holder keeps no state from an
 * earlier row.
 */
package io.landaria.player.Activities

import android.view.View
import app.build.flags.FeatureFlags
import io.dropp.player.R
import io.landaria.player.App
import io.landaria.player.Activities.StoreActivity.StoreAdapter
import io.landaria.player.Activities.StoreActivity.StoreViewHolder
import io.landaria.player.Apis.models.Category
import io.landaria.player.Apis.models.StoreEntryData
import androidx.core.content.ContextCompat

internal class UpdateButtonAction(private val adapter: StoreAdapter,
                                 private val holder: StoreViewHolder,
                                 private val category: Category?,
                                 private val canInstallState: InstallButtonBinder,
                                 private val downloadState: DownloadStartAction,
                                 val item: StoreEntryData,
                                 val position: Int
): Function0<Unit> {
    override fun invoke() {
        updateButton()
    }

    fun updateButton() {
        // Made visible first, since every branch below shows the button.
        holder.installButton.setVisibility(View.VISIBLE)

        if (category?.id == "themes") {
            // Kept as a function object so it can run here and also be handed to checkActivation.
            val showUpdate = object : Function0<Unit> {
                override fun invoke() {
                    holder.installButton.setBackgroundResource(R.drawable.store_install_bg)
                    holder.installButton.setText(R.string.download)
                    holder.installButton.setTextColor(ContextCompat.getColor(adapter.activity, R.color.store_button_buy_text))
                    holder.installButton.setOnClickListener(ThemeApplyClickListener(adapter.activity, item, position))
                }
            }
            // A true result wins over isCurrentTheme, so such an entry shows the download label
            // even when it is the applied theme.
            if (adapter.activity.apkUrlsHolder.checkActivation(item, adapter.activity, showUpdate)) {
                showUpdate()
            } else if (item.isCurrentTheme) {
                // The applied state uses a rounded inactive background built from the store corner
                // radius dimension, and it clears the listener so tapping does nothing.
                holder.installButton.setBackgroundDrawable(createRoundedBackground(ContextCompat.getColor(adapter.activity, R.color.store_button_inactive_bg), adapter.activity.resources.getDimension(R.dimen.store_bg_corner_radius)))
                holder.installButton.setText(R.string.store_applied)
                holder.installButton.setTextColor(ContextCompat.getColor(adapter.activity, R.color.store_button_inactive_text))
                holder.installButton.setOnClickListener(null)
            } else {
                holder.installButton.setBackgroundResource(R.drawable.store_install_bg)
                holder.installButton.setText(R.string.apply)
                holder.installButton.setTextColor(ContextCompat.getColor(adapter.activity, R.color.store_button_buy_text))
                holder.installButton.setOnClickListener(ThemeApplyClickListener(adapter.activity, item, position))
            }
        } else {
            if (item.id == "vk") {
                // The install button only shows when the flag is off and the user has hidden vk
                if (FeatureFlags.isVkEnabled || !App.preferences.getBoolean("vk_hidden", false)) {
                    holder.installButton.setBackgroundResource(R.drawable.store_delete_bg)
                    holder.installButton.setText(R.string.delete)
                    holder.installButton.setTextColor(ContextCompat.getColor(adapter.activity, R.color.store_button_buy_text))
                } else {
                    holder.installButton.setBackgroundResource(R.drawable.store_install_bg)
                    holder.installButton.setText(R.string.common_google_play_services_install_button)
                    holder.installButton.setTextColor(ContextCompat.getColor(adapter.activity, R.color.store_button_buy_text))
                }
                // Both vk states share one StoreItemClickListener; only the visuals differ.
                holder.installButton.setOnClickListener(StoreItemClickListener(adapter.activity))
            } else {
                // Any other non-theme entry, including one with a null category, gets the same
                // inactive look as an applied theme, labelled installed.
                holder.installButton.setBackgroundDrawable(createRoundedBackground(ContextCompat.getColor(adapter.activity, R.color.store_button_inactive_bg), adapter.activity.resources.getDimension(R.dimen.store_bg_corner_radius)))
                holder.installButton.setText(R.string.store_installed)
                holder.installButton.setTextColor(ContextCompat.getColor(adapter.activity, R.color.store_button_inactive_text))
                holder.installButton.setOnClickListener(null)
            }
        }
    }
}
