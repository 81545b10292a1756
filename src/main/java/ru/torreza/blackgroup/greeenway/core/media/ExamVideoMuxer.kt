package ru.torreza.blackgroup.greeenway.core.media

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

/**
 * Сшивает видео осмотра (без звука) с записью микрофона: PCM 16 бит моно кодируется в AAC
 * (MediaCodec) и вместе с видеодорожкой пишется в MP4 (MediaMuxer).
 */
object ExamVideoMuxer {
    private const val AAC_BIT_RATE = 96_000
    private const val TIMEOUT_US = 10_000L
    private const val ENCODE_LIMIT_MS = 120_000L
    private const val PCM_CHUNK = 8_192
    private const val VIDEO_BUFFER = 4 * 1024 * 1024

    /** Пишет в [out] видео из [video] со звуком из [pcm]; false — сшить не удалось, [out] удалён. */
    fun mux(video: File, pcm: File, sampleRate: Int, out: File): Boolean {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        val ok = try {
            extractor.setDataSource(video.absolutePath)
            val videoTrack = (0 until extractor.trackCount).firstOrNull { i ->
                extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
            } ?: return false
            val videoFormat = extractor.getTrackFormat(videoTrack)
            val audio = encodeAac(pcm, sampleRate) ?: return false

            val m = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { muxer = it }
            if (videoFormat.containsKey(KEY_ROTATION)) m.setOrientationHint(videoFormat.getInteger(KEY_ROTATION))
            val videoIndex = m.addTrack(videoFormat)
            val audioIndex = m.addTrack(audio.format)
            m.start()

            extractor.selectTrack(videoTrack)
            val buffer = ByteBuffer.allocate(VIDEO_BUFFER)
            val info = MediaCodec.BufferInfo()
            while (true) {
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                val keyFrame = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                info.set(0, size, extractor.sampleTime, if (keyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                m.writeSampleData(videoIndex, buffer, info)
                extractor.advance()
            }
            audio.samples.forEach { (bytes, sampleInfo) ->
                m.writeSampleData(audioIndex, ByteBuffer.wrap(bytes), sampleInfo)
            }
            m.stop()
            true
        } catch (t: Throwable) {
            false
        } finally {
            runCatching { muxer?.release() }
            runCatching { extractor.release() }
        }
        if (!ok) out.delete()
        return ok
    }

    private class EncodedAudio(val format: MediaFormat, val samples: List<Pair<ByteArray, MediaCodec.BufferInfo>>)

    /** Кодирует PCM 16 бит моно в AAC-LC; null — кодек не дал формата или не уложился во время. */
    private fun encodeAac(pcm: File, sampleRate: Int): EncodedAudio? {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, AAC_BIT_RATE)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, PCM_CHUNK)
        }
        val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
            val samples = mutableListOf<Pair<ByteArray, MediaCodec.BufferInfo>>()
            var outputFormat: MediaFormat? = null
            val deadline = System.currentTimeMillis() + ENCODE_LIMIT_MS
            pcm.inputStream().buffered().use { input ->
                val chunk = ByteArray(PCM_CHUNK)
                var inputDone = false
                var samplesRead = 0L
                val info = MediaCodec.BufferInfo()
                while (System.currentTimeMillis() < deadline) {
                    if (!inputDone) {
                        val index = encoder.dequeueInputBuffer(TIMEOUT_US)
                        if (index >= 0) {
                            val buffer = encoder.getInputBuffer(index) ?: return null
                            buffer.clear()
                            // Whole 16-bit samples only.
                            val read = input.read(chunk, 0, minOf(chunk.size, buffer.remaining()) and 1.inv())
                            val ptsUs = samplesRead * 1_000_000L / sampleRate
                            if (read <= 0) {
                                encoder.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                buffer.put(chunk, 0, read)
                                encoder.queueInputBuffer(index, 0, read, ptsUs, 0)
                                samplesRead += read / 2
                            }
                        }
                    }
                    val outIndex = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
                    if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        outputFormat = encoder.outputFormat
                    } else if (outIndex >= 0) {
                        val buffer = encoder.getOutputBuffer(outIndex)
                        if (buffer != null && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                            val bytes = ByteArray(info.size)
                            buffer.position(info.offset)
                            buffer.get(bytes)
                            samples += bytes to MediaCodec.BufferInfo().apply { set(0, info.size, info.presentationTimeUs, 0) }
                        }
                        encoder.releaseOutputBuffer(outIndex, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            return outputFormat?.let { EncodedAudio(it, samples) }
                        }
                    }
                }
            }
            return null
        } finally {
            runCatching { encoder.stop() }
            runCatching { encoder.release() }
        }
    }

    /** MediaFormat.KEY_ROTATION appears in API 23 constants; the literal keeps older SDKs happy. */
    private const val KEY_ROTATION = "rotation-degrees"
}
