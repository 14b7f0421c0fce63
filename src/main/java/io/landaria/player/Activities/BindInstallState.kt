/*
 * Decides, for one store row, whether an entry still needs downloading or should be handed to
 * UpdateButtonAction. An entry counts as missing only when none of its package names is installed
 * and its theme file is absent. In that case the button is either bound to a pending download, or
 * the download starts at once, depending on whether priceCache holds the entry id. Every other
 * case, including an empty package list, ends in onItemInstalledAndAvailable.
 */
package io.landaria.player.Activities

import io.dropp.player.R
import io.landaria.player.Activities.StoreActivity.StoreAdapter
import io.landaria.player.Activities.StoreActivity.StoreViewHolder
import io.landaria.player.Apis.models.StoreEntryData
import io.landaria.player.Utils.PackageUtils

internal class BindInstallState(private val adapter: StoreAdapter,
                               private val item: StoreEntryData,
                               private val onItemInstalledAndAvailable: UpdateButtonAction,
                               private val holder: StoreViewHolder,
                               private val canInstallState: InstallButtonBinder,
                               private val downloadState: DownloadStartAction
): Function0<Unit> {
    override fun invoke() {
        bindInstallState()
    }

    fun bindInstallState() {
        var bound = false

        if (item.packageNames.isNotEmpty()) {
            var installed = false
            for (packageName in item.packageNames) {
                if (PackageUtils.isInstalled(adapter.activity, packageName)) {
                    installed = true
                    break
                }
            }
            if (!installed && !item.themeFile.exists()) {
                bound = true
                if (!adapter.activity.priceCache.containsKey(item.id)) {
                    holder.installButton.setText(R.string.download)
                    // A later click runs startDownload, which receives updateButton as its
                    // callback.
                    canInstallState.bindInstallButton(
                            downloadState::startDownload,
                            onItemInstalledAndAvailable::updateButton
                    )
                } else {
                    downloadState.startDownload(onItemInstalledAndAvailable::updateButton)
                }
            }
        }

        // Reached when some package is installed, the theme file already exists or the package
        // list is empty.
        if (!bound) {
            onItemInstalledAndAvailable()
        }
    }
}
