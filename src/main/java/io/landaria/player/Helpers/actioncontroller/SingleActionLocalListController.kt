package io.landaria.player.Helpers.actioncontroller

import android.app.Activity
import android.content.Intent
import android.view.Menu
import io.dropp.player.R
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Dialogs.FoldersChooserDialog
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Fragments.local.LocalTracksFragment
import io.landaria.player.Helpers.ActivityResultCallback
import io.landaria.player.Utils.SystemUtils

/**
 * Single-track actions over local tracks: adding to a playlist, setting as ringtone and the tags
 * dialog, which waits for SD card access when the file needs it.
 */
class SingleActionLocalListController(fragment: BaseFragment, audios: LocalAudios, showTags: Boolean) :
        SingleActionListController<LocalAudios>(fragment, audios, showTags), ActivityResultCallback {

    override fun fillMenu(menu: Menu, position: Int) {
        super.fillMenu(menu, position)
        menu.add(0, R.id.itemRingtone, 3, R.string.set_as_ringtone)
    }

    override fun handleMenuItem(id: Int, position: Int): Boolean {
        val audio = audios.getItemOrNull(position) ?: return super.handleMenuItem(id, position)
        when (id) {
            R.id.itemToPlaylist -> fragmentManager?.also {
                LocalTracksFragment.showToPlaylistDialog(listOf(audio), audios.state, it)
            }
            R.id.itemRingtone -> SystemUtils.setAsRingtone(audio)
            R.id.itemInfo -> if (MultipleActionLocalController.startFolderChooserForAudio(audio, localListActionCode, fragment, position)) showInfo(position)
            else -> return super.handleMenuItem(id, position)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (resultCode == Activity.RESULT_OK && requestCode == localListActionCode) {
            FoldersChooserDialog.getSdCardResult(data, fragment)?.callbackInt?.let { showInfo(it) }
            return true
        }
        return false
    }

    companion object {
        const val localListActionCode = 377
    }
}
