/*
 * Base for dialogs that add the tracks passed under "tracks" to a playlist, either picked from the
 * list or newly created. onViewCreated binds the views, click handlers and tracks. It also
 * re-links this dialog as the callback of any NewPlaylistDialog still present under the same tag.
 * Subclasses supply playlistsCount, which feeds both the count text and the new-playlist dialog.
 */
package io.landaria.player.Dialogs

import android.annotation.SuppressLint
import android.graphics.ColorFilter
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import io.dropp.player.R
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.ToastUtils
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener

@Suppress("LeakingThis") // All views inflated in onViewCreated.

abstract class AbsToPlaylistDialog<T : AbsAudio> : PullableDialog(), View.OnClickListener, NewPlaylistDialog.PlaylistCallback, OnRefreshListener, AdapterView.OnItemClickListener {
    /**
     * All lateinit fields are set in onViewCreated; reading them earlier throws.
     */
    protected lateinit var tracks: List<T>
    protected lateinit var countView: TextView
    private lateinit var createNewButton: View
    protected lateinit var listView: ListView

    override fun getDialogHeight(): Int =
        resources.getDimensionPixelSize(R.dimen.lyrics_height)

    override val layoutId = R.layout.dialog_to_playlist

    abstract val playlistsCount: Int

    override fun applyColorFilter(filter: ColorFilter?) {
        super.applyColorFilter(filter)
        // Tints the button only when the theme asks for it, and needs createNewButton already
        // bound by onViewCreated.
        if (isRightButtonColored) {
            createNewButton.background.setColorFilter(filter)
        }
    }

    /**
     * Refresh gestures are accepted but do nothing here.
     */
    override fun onRefreshStarted(view: View) {}

    @SuppressLint("StringFormatInvalid")
    protected fun updateCountText() {
        countView.text = getString(R.string.playlists_count, playlistsCount)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView = view.findViewById(R.id.listDialogFromPlay)
        countView = view.findViewById(R.id.textCount)
        createNewButton= view.findViewById(R.id.buttonCreateNew)
        createNewButton.setOnClickListener(this)
        listView.setOnItemClickListener(this)
        // Throws if the arguments or the "tracks" list are missing.
        tracks = arguments!!.getParcelableArrayList("tracks")!!
        // After recreation a shown NewPlaylistDialog would otherwise keep a callback to the old
        // instance.
        val callback = activity!!.supportFragmentManager.findFragmentByTag("NewPlaylistDialog")
        if (callback != null) {
            (callback as NewPlaylistDialog).setCallback(this)
        }
    }

    override fun onClick(v: View) {
        when(v.id) {
            // Creating a playlist is refused while the media scan runs.
            R.id.buttonCreateNew -> if (MediaScanner.isScanning()) {
                ToastUtils.show(R.string.please_wait)
            } else {
                val npd = NewPlaylistDialog.newInstance(1, null, playlistsCount)
                npd.setCallback(this)
                npd.show(activity!!.supportFragmentManager, "NewPlaylistDialog")
            }
        }
    }
}
