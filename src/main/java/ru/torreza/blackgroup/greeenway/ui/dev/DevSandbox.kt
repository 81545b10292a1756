/*
 * Keeps the sandbox state in Compose snapshot state, so composables that read open, screen or
 * failSubmit recompose when it changes. show and handleIntent set a screen and open the layer, and
 * close hides it and clears the screen; a null screen shows the menu.
 */
package ru.torreza.blackgroup.greeenway.ui.dev

import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ru.torreza.blackgroup.greeenway.ui.components.isDevBuild

/**
 * Dev-only in-app screen sandbox. State lives in a process-wide object; [show] and
 * [handleIntent] do nothing in release builds.
 */
object DevSandbox {
    private const val EXTRA_SCREEN = "dev_screen"

    var open by mutableStateOf(false)
        private set
    var screen by mutableStateOf<DevScreen?>(null)
        private set
    /**
     * Writable from outside, unlike open and screen; it is read after a fake submit finishes to
     * decide whether it fails.
     */
    var failSubmit by mutableStateOf(false)

    // Bumped on every show() so the screen composable is re-created even when the screen value is
    // unchanged.
    internal var launchId by mutableIntStateOf(0)
        private set

    fun show(screen: DevScreen? = null) {
        if (!isDevBuild()) return
        this.screen = screen
        open = true
        launchId++
    }

    fun close() {
        open = false
        screen = null
    }

    fun handleIntent(intent: Intent?) {
        if (!isDevBuild() || intent == null) return
        intent.getStringExtra(EXTRA_SCREEN)?.let { id ->
            show(DevScreen.byId(id))
            // Removing the extra after showing makes the same intent open the screen only once if
            // it is handled again.
            intent.removeExtra(EXTRA_SCREEN)
        }
    }
}
