/*
 * Fetches a cover image for one audio and records the outcome in the others database under the
 * audio's first key. Callers are expected to check canLoadCover before submitting the task. call
 * puts the key in a shared set of active keys while the lookup runs, which limits how many fetches
 * run at once and blocks a second fetch for the same key. A found cover is cached and stored, and
 * for local or cached audio it is also written into the file's tags.
 */
package io.landaria.player.Tasks

import android.text.TextUtils
import io.landaria.player.App
import io.landaria.player.Apis.CoverSearch
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Helpers.ImagePathData
import io.landaria.player.Helpers.OthersDB
import io.landaria.player.Helpers.OthersDbHolder
import io.landaria.player.Utils.AudioKeyBuilder
import io.landaria.player.Utils.CoverUtils
import java.io.IOException
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.Callable

class CoverFetchTask(private val audio: AbsAudio): Callable<ImagePathData?> {
    /**
     * Built the same way as in canLoadCover, so the slot that was checked is the slot this task
     * takes.
     */
    private val key = AudioKeyBuilder.keysForAudio(audio, true).first()

    override fun call(): ImagePathData? {
        activeKeys.add(key)
        try {
            return loadCover()
        } finally {
            // Removed in finally, so a failed lookup still frees its slot for later tasks.
            activeKeys.remove(key)
        }
    }

    @Throws(IOException::class)
    private fun loadCover(): ImagePathData? {
        // Blocks the calling thread until the search emits its first URL.
        val url = CoverSearch.Finder.findCover(audio).blockingFirst()
        if (url.isEmpty() || url.length < 2) {
            // A not-found marker goes into every path field so the failed lookup is remembered,
            // and the exception makes the caller see the failure.
            OthersDbHolder.othersDb.saveImage(key, OthersDB.notFoundValue(),
                    OthersDB.notFoundValue(), false, null,
                    OthersDB.notFoundValue(), OthersDB.notFoundValue())
            throw IOException("can't find cover for this track $key")
        } else if (url.contains(".")) {
            val imagePathData = CoverUtils.loadCoverFromUrl(url)

            // The URL is saved even when loading it gave no data; the cached path is then empty
            // and the hash and preview paths are null.
            OthersDbHolder.othersDb.saveImage(key,
                    imagePathData?.imageCachedPath ?: "",
                    url, false, imagePathData?.imageHash,
                    imagePathData?.imageCachedPreviewPath,
                    imagePathData?.imageCachedPlaylistPath)

            val imagePath = imagePathData?.imageCachedPath
            if (imagePath != null && !imagePath.isEmpty()) {
                // Tags are written only to audio whose file is on the device, either local or
                // already cached.
                if (audio is LocalAudio || audio.isInCache(false)) {
                    CoverUtils.saveCoverToTag(imagePath, audio,
                            audio.album?.isNotEmpty() ?: false)
                }
            }
            return imagePathData
        }
        else {
            OthersDbHolder.othersDb.saveImage(key, OthersDB.notFoundValue(),
                    OthersDB.notFoundValue(), false, null,
                    OthersDB.notFoundValue(), OthersDB.notFoundValue())
            throw IOException("can't find cover for this track $key")
        }
    }

    companion object {
        // Keys of the audios whose covers are being loaded right now
        private val activeKeys: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
        private var maxParallel = 3

        fun canLoadCover(audio: AbsAudio): Boolean {
            if (App.coverImageTagManager.isRunning())
                return false
            val key = AudioKeyBuilder.keysForAudio(audio, true).first()
            // False when the key is empty, when that key is already loading, or when three covers
            // are already loading.
            return activeKeys.size < maxParallel
                    && !TextUtils.isEmpty(key) && !activeKeys.contains(key)
        }
    }
}
