// Stand-in for CameraX camera-core (the registry does not serve CameraX): only the members the app calls
// (ui/procedure/med). No camera is opened; a capture writes a small placeholder JPEG.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import java.io.File
import java.util.concurrent.Executor

/** What ProcessCameraProvider binds; the stand-in keeps no state in it. */
abstract class UseCase

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector()
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class Preview private constructor() : UseCase() {
    /** Nothing is streamed: the provider is only kept. */
    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) { surfaceProvider = provider }

    interface SurfaceProvider

    class Builder {
        fun build() = Preview()
    }
}

class ImageCaptureException(message: String, cause: Throwable?) : Exception(message, cause)

class ImageCapture private constructor() : UseCase() {
    var targetRotation: Int = 0

    /** Writes a small placeholder JPEG to the given file, then calls back on [executor]. */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val error = runCatching {
            options.file.outputStream().use { check(placeholderFrame(64, 48).compress(Bitmap.CompressFormat.JPEG, 80, it)) }
        }.exceptionOrNull()
        executor.execute {
            if (error == null) callback.onImageSaved(OutputFileResults(Uri.fromFile(options.file)))
            else callback.onError(ImageCaptureException("placeholder photo not written", error))
        }
    }

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults internal constructor(val savedUri: Uri?)

    class Builder {
        /** The mode changes nothing here. */
        fun setCaptureMode(@Suppress("UNUSED_PARAMETER") mode: Int) = this
        fun build() = ImageCapture()
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}

/** The plain frame a stand-in camera shows and saves: one solid colour. */
internal fun placeholderFrame(width: Int, height: Int): Bitmap =
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
