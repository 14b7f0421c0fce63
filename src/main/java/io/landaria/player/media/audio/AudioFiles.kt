package io.landaria.player.media.audio

import java.io.File

object AudioFiles {
    /**
     * The average bitrate in kbit/s of a file of size bytes that plays for seconds, or 0 without a
     * duration.
     */
    fun calculateBitrate(seconds: Int, size: Long): Int =
            if (seconds <= 0) 0 else (size * 8 / seconds / 1000).toInt()

    /**
     * The summed length of the files in the folder and its subfolders.
     */
    fun getFolderSize(path: String): Long = File(path).walkTopDown().filter { it.isFile }.sumOf { it.length() }
}
