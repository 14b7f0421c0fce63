/*
 * Builds a StoreDialog titled with the premium string. The license dialog type gets the premium
 * subtitle and every other type gets the theme subtitle. showStoreDialog calls it when no dialog
 * is found by tag.
 */
package io.landaria.player.Helpers

import io.dropp.player.R
import io.landaria.player.Dialogs.StoreDialog
import io.landaria.player.Utils.ThemeUtils

internal class StoreDialogFactory(private val type: Int) : () -> StoreDialog {
    override fun invoke(): StoreDialog {
        return StoreDialog.newInstance(
                R.string.premium,
                when (type) {
                    GooglePlayPurchaseChecker.DIALOG_TYPE_LICENSE ->
                        ThemeUtils.getString(R.string.play_nbo_dialog_store_subtitle_premium)
                    else ->
                        String.format(ThemeUtils.getString(R.string.play_nbo_dialog_store_subtitle_theme))
                })
    }
}
