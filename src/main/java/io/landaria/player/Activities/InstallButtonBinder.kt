/*
 * Puts a row's install button into its active style and attaches the click behaviour. Items whose
 * category id is "themes" start the in-app download through downloadAction, which is given
 * updateAction to run afterwards. Any other item, including one with no category, opens its
 * download URL as a web intent. The label is not set here, so callers set the text before binding.
 */
package io.landaria.player.Activities

import android.content.ActivityNotFoundException
import android.view.View
import io.dropp.player.R
import io.landaria.player.Apis.models.Category
import io.landaria.player.Apis.models.StoreEntryData
import androidx.core.content.ContextCompat
import io.landaria.player.Utils.IntentUtils

class InstallButtonBinder(
    private val adapter: StoreActivity.StoreAdapter,
    private val holder: StoreActivity.StoreViewHolder,
    private val category: Category?,
    private val item: StoreEntryData
) {

    fun bindInstallButton(
        downloadAction: (() -> Unit) -> Unit,
        updateAction: () -> Unit
    ) {
        holder.installButton.setBackgroundResource(R.drawable.store_install_bg)
        holder.installButton.visibility = View.VISIBLE
        holder.installButton.setTextColor(
            ContextCompat.getColor(adapter.activity, R.color.store_button_buy_text)
        )
        holder.installButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (category?.id == "themes") {
                    downloadAction { updateAction() }
                } else {
                    val url = item.downloadUrl
                    // A null or empty URL makes the click do nothing, and if no app can open the
                    // link, the error is only printed.
                    if (!url.isNullOrEmpty()) {
                        try {
                            adapter.activity.startActivity(IntentUtils.createWebIntent(url))
                        } catch (ex: ActivityNotFoundException) {
                            ex.printStackTrace()
                        }
                    }
                }
            }
        })
    }
}
