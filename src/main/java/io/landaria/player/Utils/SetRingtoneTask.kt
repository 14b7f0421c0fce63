/*
 * Registers a local audio file as the device's default ringtone, packaged as an RxJava Action so
 * the code that subscribes controls where it runs. It builds media-store columns from the
 * LocalAudio, removes any media-store row with the same file path, inserts a fresh row flagged as
 * a ringtone and not music, then passes the new row's URI to RingtoneManager.
 */
package io.landaria.player.Utils

import android.content.ContentValues
import android.media.RingtoneManager
import android.provider.MediaStore
import io.reactivex.functions.Action
import io.landaria.player.App
import io.landaria.player.Datas.main.LocalAudio
import java.io.File

internal class SetRingtoneTask(private val audio: LocalAudio) : Action {

    override fun run() {
        val app = App.instance

        val contentResolver = app.contentResolver ?: throw NullPointerException("content resolver is null")

        val content = ContentValues()
        content.put(MediaStore.MediaColumns.DATA, audio.sourceUrl)
        content.put(MediaStore.MediaColumns.TITLE, audio.title)
        // File.length() returns 0 for a missing path, so SIZE becomes 0 rather than raising an
        // error.
        content.put(MediaStore.MediaColumns.SIZE, File(audio.sourceUrl).length())
        content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3")
        content.put(MediaStore.Audio.Media.ARTIST, audio.artist)
        content.put(MediaStore.Audio.Media.DURATION, audio.totalTime)
        content.put(MediaStore.Audio.Media.ALBUM, audio.album)
        content.put(MediaStore.Audio.Media.IS_RINGTONE, true)
        content.put(MediaStore.Audio.Media.IS_MUSIC, false)

        val ringtonesUri = MediaStore.Audio.Media.getContentUriForPath(audio.sourceUrl)
        // Removing rows that match this DATA path before the insert leaves a single row for the
        // file.
        contentResolver.delete(ringtonesUri,
                MediaStore.MediaColumns.DATA + "=?",
                arrayOf(audio.sourceUrl))
        // A null insert result is turned into an exception, so a null URI is never set as the
        // ringtone.
        val newUri = contentResolver.insert(ringtonesUri, content) ?: throw NullPointerException("uri is null")

        RingtoneManager.setActualDefaultRingtoneUri(
                app,
                RingtoneManager.TYPE_RINGTONE,
                newUri
        )
    }
}
