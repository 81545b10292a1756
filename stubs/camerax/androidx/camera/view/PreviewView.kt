// Stand-in for CameraX camera-view (the registry does not serve CameraX): only the members the app calls
// (ui/procedure/med). A plain View filled with one colour; its bitmap is a placeholder frame of its size.
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import androidx.camera.core.Preview
import androidx.camera.core.placeholderFrame

class PreviewView(context: Context) : View(context) {
    var scaleType: ScaleType = ScaleType.FILL_CENTER

    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}

    /** Null until the view has a size, as no frame can be shown before. */
    val bitmap: Bitmap?
        get() = if (width > 0 && height > 0) placeholderFrame(width, height) else null

    init { setBackgroundColor(Color.DKGRAY) }

    enum class ScaleType { FILL_CENTER }
}
