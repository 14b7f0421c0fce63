/*
 * Shows the dialog under the tag "StoreDialog", which is the tag showStoreDialog later searches
 * for.
 */
package io.landaria.player.Helpers

import io.landaria.player.Activities.BaseActivity
import io.landaria.player.Dialogs.StoreDialog

internal class StoreDialogShower(private val dialog: StoreDialog, private val activity: BaseActivity): Runnable {
    override fun run() {
        dialog.showDialog(activity.supportFragmentManager, "StoreDialog")
    }
}
