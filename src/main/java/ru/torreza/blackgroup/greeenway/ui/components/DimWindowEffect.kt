/*
 * When invoked, sets the given dialog window to darken what lies behind it at 0.55 dim. If the
 * window is null, nothing happens.
 */
package ru.torreza.blackgroup.greeenway.ui.components

import android.view.Window
import android.view.WindowManager
import kotlinx.coroutines.CoroutineScope

// Включает затемнение позади окна диалога.
internal class DimWindowEffect(
    private val dialogWindow: Window?,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The dim amount set below only shows while FLAG_DIM_BEHIND is set.
        dialogWindow?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialogWindow?.setDimAmount(.55f)
    }
}
