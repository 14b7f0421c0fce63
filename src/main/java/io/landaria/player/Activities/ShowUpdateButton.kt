/*
 * Sets a row's install button label to update and binds it so that a click starts the download
 * through DownloadStartAction, whose completion then calls onItemInstalledAndAvailable.
 */
package io.landaria.player.Activities

import io.dropp.player.R

class ShowUpdateButton(
    private val holder: StoreActivity.StoreViewHolder,
    private val downloadState: DownloadStartAction,
    private val canInstallState: InstallButtonBinder,
    private val onItemInstalledAndAvailable: () -> Unit
) : () -> Unit {
    override fun invoke() {
        showUpdateButton()
    }

    fun showUpdateButton() {
        holder.installButton.setText(R.string.update)
        canInstallState.bindInstallButton(
            { downloadState.startDownload(it) },
            { onItemInstalledAndAvailable() }
        )
    }
}
