/*
 * DisposableEffect cleanup that sets bottomBarVisible back to true when the effect leaves
 * composition or restarts.
 */
package ru.torreza.blackgroup.greeenway.ui.main.prto

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class BottomBarVisibleDisposable(
    private val bottomBarVisible: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        bottomBarVisible.value = true
    }
}
