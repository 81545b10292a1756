// Stand-in for CameraX camera-video (the registry does not serve CameraX): only the members the app calls
// (ui/procedure/med). A recording writes a small placeholder file when it starts and sends Finalize on stop.
package androidx.camera.video

import android.content.Context
import androidx.camera.core.UseCase
import androidx.core.util.Consumer
import java.io.File
import java.util.concurrent.Executor

class Quality private constructor() {
    companion object {
        @JvmField val HD = Quality()
        @JvmField val SD = Quality()
    }
}

class FallbackStrategy private constructor() {
    companion object {
        @JvmStatic fun lowerQualityOrHigherThan(@Suppress("UNUSED_PARAMETER") quality: Quality) = FallbackStrategy()
    }
}

class QualitySelector private constructor() {
    companion object {
        @JvmStatic fun from(@Suppress("UNUSED_PARAMETER") quality: Quality, @Suppress("UNUSED_PARAMETER") fallback: FallbackStrategy) =
            QualitySelector()
    }
}

class FileOutputOptions private constructor(internal val file: File) {
    class Builder(private val file: File) {
        /** The placeholder stays far below any limit. */
        fun setFileSizeLimit(@Suppress("UNUSED_PARAMETER") bytes: Long) = this
        fun build() = FileOutputOptions(file)
    }
}

interface VideoOutput

class VideoCapture<T : VideoOutput> private constructor(val output: T) : UseCase() {
    var targetRotation: Int = 0

    companion object {
        @JvmStatic fun <T : VideoOutput> withOutput(output: T) = VideoCapture(output)
    }
}

class Recorder private constructor() : VideoOutput {
    fun prepareRecording(context: Context, options: FileOutputOptions) = PendingRecording(options.file)

    class Builder {
        /** Quality and bit rate change nothing in the placeholder. */
        fun setQualitySelector(@Suppress("UNUSED_PARAMETER") selector: QualitySelector) = this
        fun setTargetVideoEncodingBitRate(@Suppress("UNUSED_PARAMETER") bitRate: Int) = this
        fun build() = Recorder()
    }
}

class PendingRecording internal constructor(private val file: File) {
    /** Writes the placeholder now; a write failure is reported by the Finalize that stop() sends. */
    fun start(executor: Executor, listener: Consumer<VideoRecordEvent>): Recording {
        val error = runCatching { file.writeText("placeholder video\n") }.exceptionOrNull()
        return Recording(executor, listener, error)
    }
}

class Recording internal constructor(
    private val executor: Executor,
    private val listener: Consumer<VideoRecordEvent>,
    private val error: Throwable?,
) {
    private var stopped = false

    /** Finalize is sent once, on the first stop. */
    fun stop() {
        if (stopped) return
        stopped = true
        executor.execute { listener.accept(VideoRecordEvent.Finalize(error)) }
    }
}

open class VideoRecordEvent internal constructor() {
    class Finalize internal constructor(private val cause: Throwable?) : VideoRecordEvent() {
        fun hasError() = cause != null
    }
}
