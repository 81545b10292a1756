// Stand-in for CameraX camera-lifecycle (the registry does not serve CameraX): only the members the app calls
// (ui/procedure). Binding opens no camera; the future is the served androidx.concurrent one, already complete.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) = Unit

    fun unbindAll() = Unit

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
