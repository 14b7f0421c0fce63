package io.landaria.player.Helpers.audio.soundfile

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.nio.ByteOrder

/**
 * An audio file decoded to one gain per frame of samples, the input of the waveform.
 */
class SoundFile private constructor(val frameGains: IntArray) {
    val numFrames: Int
        get() = frameGains.size

    companion object {
        private const val samplesPerFrame = 1024
        private const val timeoutUs = 10000L

        /**
         * Decodes the file's first audio track; the gain of a frame is the root mean square of its
         * 16-bit samples. Returns null when the file can't be decoded or isProgress turns false.
         */
        fun create(path: String, isProgress: () -> Boolean): SoundFile? {
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(path)
                val track = (0 until extractor.trackCount).firstOrNull {
                    extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
                } ?: return null
                val format = extractor.getTrackFormat(track)
                extractor.selectTrack(track)
                val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
                try {
                    codec.configure(format, null, null, 0)
                    codec.start()
                } catch (e: Exception) {
                    codec.release()
                    throw e
                }
                try {
                    val gains = ArrayList<Int>()
                    var sum = 0.0
                    var count = 0
                    var inputDone = false
                    val info = MediaCodec.BufferInfo()
                    while (isProgress()) {
                        if (!inputDone) {
                            val inIndex = codec.dequeueInputBuffer(timeoutUs)
                            if (inIndex >= 0) {
                                val size = extractor.readSampleData(codec.getInputBuffer(inIndex)!!, 0)
                                inputDone = size < 0
                                codec.queueInputBuffer(inIndex, 0, Math.max(size, 0), extractor.sampleTime,
                                        if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                                extractor.advance()
                            }
                        }
                        val outIndex = codec.dequeueOutputBuffer(info, timeoutUs)
                        if (outIndex < 0) continue
                        val buffer = codec.getOutputBuffer(outIndex)!!
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        val samples = buffer.order(ByteOrder.nativeOrder()).asShortBuffer()
                        while (samples.hasRemaining()) {
                            val sample = samples.get().toDouble()
                            sum += sample * sample
                            if (++count == samplesPerFrame) {
                                gains.add(Math.sqrt(sum / count).toInt())
                                sum = 0.0
                                count = 0
                            }
                        }
                        codec.releaseOutputBuffer(outIndex, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return SoundFile(gains.toIntArray())
                    }
                    return null
                } finally {
                    codec.stop()
                    codec.release()
                }
            } catch (e: Exception) {
                return null
            } finally {
                extractor.release()
            }
        }
    }
}
