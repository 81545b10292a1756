/*
 * Runs the root screen's background work in the caller's scope: one-off startup calls, then three
 * launched coroutines that watch service messages, the realtime connection and realtime events,
 * plus a fourth that reloads main-screen data when the connection comes up. The function itself
 * then loops forever, polling every 20 seconds only while realtime is down, so it returns only
 * when the scope is cancelled.
 */
package ru.torreza.blackgroup.greeenway.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.torreza.blackgroup.greeenway.ui.auth.AppScreen
import ru.torreza.blackgroup.greeenway.ui.auth.AuthUiState
import ru.torreza.blackgroup.greeenway.ui.auth.AuthViewModel
import ru.torreza.blackgroup.greeenway.ui.main.wallet.BalanceViewModel
import ru.torreza.blackgroup.greeenway.ui.main.waybill.WaybillHistoryViewModel
import ru.torreza.blackgroup.greeenway.ui.main.waybill.WaybillViewModel
import ru.torreza.blackgroup.greeenway.ui.notifications.NotificationsViewModel
import ru.torreza.blackgroup.greeenway.ui.realtime.RealtimeViewModel
import ru.torreza.blackgroup.greeenway.ui.service.ServiceMessagesViewModel
import ru.torreza.blackgroup.greeenway.ui.support.SupportViewModel

/**
 * This is both the initial wait before the loop and the pause between ticks, so the first fallback
 * poll comes 20 s after startup.
 */
private const val VERIFICATION_POLL_INTERVAL_MS = 20_000L

internal suspend fun CoroutineScope.rootScreenMainLoop(
    authVm: AuthViewModel,
    serviceMessagesVm: ServiceMessagesViewModel,
    realtimeVm: RealtimeViewModel,
    notificationsVm: NotificationsViewModel,
    waybillVm: WaybillViewModel,
    state: State<AuthUiState>,
    historyVm: WaybillHistoryViewModel,
    supportVm: SupportViewModel,
    balanceVm: BalanceViewModel,
) {
    authVm.ensurePermissionsGate()
    // Checked once here; if the screen is not MAIN at this moment, reloadMe is skipped and only
    // the reconnect collector below can trigger it later.
    if (state.value.screen == AppScreen.MAIN) {
        authVm.reloadMe()
    }
    authVm.checkUpdateInBackground()
    serviceMessagesVm.refresh()
    launch { authVm.watchServiceMessages(serviceMessagesVm) }
    launch { realtimeVm.watchRealtime(state) }
    launch { collectRealtimeEvents(realtimeVm, state, authVm, notificationsVm, waybillVm, historyVm, supportVm, serviceMessagesVm, balanceVm) }
    launch {
        // Reload data once the realtime connection comes back while on the main screen
        var wasConnected = false
        // Only a false-to-true change triggers the reload; because wasConnected starts false, a
        // first emitted value of true also counts.
        realtimeVm.connected.collect { connected ->
            if (connected && !wasConnected && state.value.screen == AppScreen.MAIN) {
                authVm.reloadMe()
                notificationsVm.poll()
                waybillVm.refreshReadiness()
                supportVm.refreshActiveQuiet()
            }
            wasConnected = connected
        }
    }
    delay(VERIFICATION_POLL_INTERVAL_MS)
    // Fall back to polling while the realtime connection is down
    while (true) {
        // Reads the current value on each tick; while connected is true, the tick does nothing but
        // wait.
        if (!realtimeVm.connected.value) {
            authVm.pollVerificationStatus()
            if (state.value.screen == AppScreen.MAIN) {
                notificationsVm.poll()
                waybillVm.refreshReadiness()
            }
        }
        delay(VERIFICATION_POLL_INTERVAL_MS)
    }
}
