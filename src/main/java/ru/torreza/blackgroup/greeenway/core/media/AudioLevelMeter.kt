package ru.torreza.blackgroup.greeenway.core.media

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import kotlin.concurrent.thread
import kotlin.math.log10
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Пишет микрофон в PCM-файл (16 бит, моно, [SAMPLE_RATE] Гц — с этой частотой его сшивают с видео)
 * и публикует громкость в [level] (0..1, шкала −60…0 дБ). Без разрешения на микрофон не пишет ничего.
 */
class AudioLevelMeter {
    private val _level = MutableStateFlow(0f)
    val level: StateFlow<Float> = _level.asStateFlow()

    @Volatile
    private var running = false
    private var worker: Thread? = null

    @SuppressLint("MissingPermission")
    fun start(pcmOut: File) {
        stop()
        val bufferBytes = maxOf(
            AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            4096,
        )
        val record = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferBytes,
            )
        }.getOrNull()?.takeIf { it.state == AudioRecord.STATE_INITIALIZED } ?: return
        running = true
        worker = thread(name = "audio-level-meter") {
            val samples = ShortArray(bufferBytes / 2)
            val bytes = ByteArray(samples.size * 2)
            runCatching {
                record.startRecording()
                pcmOut.outputStream().buffered().use { out ->
                    while (running) {
                        val n = record.read(samples, 0, samples.size)
                        if (n < 0) break
                        if (n == 0) { Thread.sleep(10); continue }
                        var sum = 0.0
                        for (i in 0 until n) {
                            val s = samples[i].toInt()
                            bytes[2 * i] = s.toByte()
                            bytes[2 * i + 1] = (s shr 8).toByte()
                            sum += s.toDouble() * s
                        }
                        out.write(bytes, 0, n * 2)
                        val db = 20 * log10(sqrt(sum / n).coerceAtLeast(1.0) / Short.MAX_VALUE)
                        _level.value = ((db + 60) / 60).toFloat().coerceIn(0f, 1f)
                    }
                }
            }
            runCatching { record.stop() }
            record.release()
            _level.value = 0f
        }
    }

    /** Останавливает запись и дожидается закрытия файла. */
    fun stop() {
        running = false
        worker?.join(1_000)
        worker = null
    }

    companion object {
        const val SAMPLE_RATE = 44_100
    }
}
