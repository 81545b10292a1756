/*
 * Keeps a global count of open modal dialogs in Compose snapshot state, so composables that read
 * open recompose when dialogs enter or leave.
 */
package ru.torreza.blackgroup.greeenway.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

// Подсчёт открытых модальных диалогов.
object DialogPresence {
    var open by mutableIntStateOf(0)
        private set

    internal fun enter() {
        open++
    }

    internal fun leave() {
        // Clamping keeps the count at zero if leave is called more times than enter.
        open = (open - 1).coerceAtLeast(0)
    }
}
