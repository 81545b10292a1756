/*
 * Compose effect cleanup that shows the system bars again, then sets the activity's requested
 * orientation back to the saved previous value.
 */
package ru.torreza.blackgroup.greeenway.ui.procedure.tech

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat

class LandscapeImmersiveRestore(private val activity: Activity, private val previous: Int) : DisposableEffectResult {
    override fun dispose() {
        WindowCompat.getInsetsController(activity.window, activity.window.decorView).show(androidx.core.view.WindowInsetsCompat.Type.systemBars())
        activity.requestedOrientation = previous
    }
}
