/*
 * Runs the create-playlist dialog and hands the new playlist's state to an activity through a
 * shared AsyncSubject. showCreatePlaylistDialog replaces the subject, shows NewPlaylistDialog and
 * keeps its PlaylistDialogCallback in the companion so that attachCallback can give it to a
 * recreated dialog. A submitted name starts creation, and SubjectNotifier puts the resulting state
 * into the subject and completes it. subscribeResult passes that value to the activity's callback
 * unless the activity is destroyed first, and ResultConsumer then clears both the subject and the
 * callback.
 */
package io.landaria.player.Helpers

import android.annotation.SuppressLint
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.functions.Consumer
import io.reactivex.subjects.AsyncSubject
import io.landaria.player.AbsMainActivity
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Dialogs.NewPlaylistDialog
import io.landaria.player.Utils.applySchedulers

@SuppressLint("CheckResult")
abstract class CreatePlaylistHelper {

    companion object {
        private const val CREATE_PLAYLIST_DIALOG_TAG = "CreatePlaylistDialog"

        // Receives the state of the created playlist, shared across dialog recreation
        @Volatile
        private var subject: AsyncSubject<AbsState<*>>? = null

        @Volatile
        private var dialogCallback: NewPlaylistDialog.PlaylistCallback? = null

        fun subscribeResult(activity: AbsMainActivity,
                            callback: (result: AbsState<*>) -> Unit) {
            // Does nothing if no dialog has been shown yet. An AsyncSubject replays its last value
            // after completion, so subscribing after the playlist was created still delivers it.
            subject?.applySchedulers()?.bindUntilEvent(activity, Lifecycle.Event.ON_DESTROY)?.subscribe(
                    ResultConsumer(callback))
        }

        private fun createPlaylistFor(audio: AbsAudio) = PlaylistManager()

        fun showCreatePlaylistDialog(fm: FragmentManager, trackList: List<AbsAudio>) {
            trackList.getOrNull(0)?.let { first ->
                val playlistManager = createPlaylistFor(first)
                // An earlier subject is completed without a value, so its subscribers get only
                // completion.
                subject?.onComplete()

                subject = AsyncSubject.create()
                val playlistDialog = NewPlaylistDialog.newInstance(
                        1,
                        plsCount = playlistManager.getPlaylistCount()
                )
                dialogCallback = PlaylistDialogCallback(playlistManager, trackList)
                playlistDialog.setCallback(dialogCallback!!)

                playlistDialog.showDialog(fm, CREATE_PLAYLIST_DIALOG_TAG)
            }
        }

        fun attachCallback(dialog: NewPlaylistDialog) {
            dialogCallback?.let {
                dialog.setCallback(it)
            }
        }

        class ResultConsumer(private val callback: PlaylistResultCallback) : Consumer<AbsState<*>> {
            override fun accept(result: AbsState<*>) {
                callback(result)
                // Clearing both ends the flow, so a later attachCallback finds no callback to
                // attach.
                subject = null
                dialogCallback = null
            }
        }

        class PlaylistDialogCallback(private val playlistManager: PlaylistManager,
                                     private val list: List<AbsAudio>) :
                NewPlaylistDialog.PlaylistCallback {
            override fun checkNameExists(name: String) =
                    playlistManager.checkPlaylistExists(name)

            override fun onNameSubmitted(name: String) {
                // createPlaylist may throw before it returns an Observable, and that exception is
                // not sent to CreationErrorLogger. With no scheduler set here, the Callable's
                // database work runs on the thread that calls onNameSubmitted.
                playlistManager.createPlaylist(name, list)
                        .subscribe(SubjectNotifier, CreationErrorLogger(name))
            }


            object SubjectNotifier : Consumer<AbsState<*>> {
                override fun accept(result: AbsState<*>) {
                    subject?.onNext(result)
                    subject?.onComplete()
                }
            }


            class CreationErrorLogger(private val name: String) : Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    AppLogger.error("Error creation playlist: $name", t)
                }
            }
        }
    }
}
