/*
 * A reusable pointer-input handler that detects taps with an empty callback. An element using it
 * recognizes taps but does nothing in response.
 */
package ru.torreza.blackgroup.greeenway.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object EmptyTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {})
    }
}
