/*
 * Asks the realtime model to connect each time the auth state switches onto the MAIN screen.
 */
package ru.torreza.blackgroup.greeenway.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.flow.collectLatest

import ru.torreza.blackgroup.greeenway.ui.auth.AppScreen
import ru.torreza.blackgroup.greeenway.ui.auth.AuthUiState
import ru.torreza.blackgroup.greeenway.ui.realtime.RealtimeViewModel

/**
 * Подключаемся к realtime, когда открыт экран MAIN.
 */
internal suspend fun observeMainScreen(
    state: State<AuthUiState>,
    realtimeVm: RealtimeViewModel,
) {
    // snapshotFlow skips repeated equal values, and collectLatest cancels a still-running
    // connectWhenActive block when the flag flips.
    snapshotFlow { state.value.screen == AppScreen.MAIN }
        .collectLatest { onMain -> connectWhenActive(onMain, realtimeVm) }
}
