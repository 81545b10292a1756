/*
 * Filters realtime events by the current auth screen and routes them. Ordinary events are
 * dispatched at once on the collecting coroutine. Broadcast events are handed to a new coroutine
 * in the shared scope, which waits a random pause before dispatching.
 */
package ru.torreza.blackgroup.greeenway.ui

import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

import ru.torreza.blackgroup.greeenway.data.remote.dto.RealtimeEvent
import ru.torreza.blackgroup.greeenway.ui.auth.AppScreen
import ru.torreza.blackgroup.greeenway.ui.auth.AuthUiState
import ru.torreza.blackgroup.greeenway.ui.auth.AuthViewModel
import ru.torreza.blackgroup.greeenway.ui.main.wallet.BalanceViewModel
import ru.torreza.blackgroup.greeenway.ui.main.waybill.WaybillHistoryViewModel
import ru.torreza.blackgroup.greeenway.ui.main.waybill.WaybillViewModel
import ru.torreza.blackgroup.greeenway.ui.notifications.NotificationsViewModel
import ru.torreza.blackgroup.greeenway.ui.service.ServiceMessagesViewModel
import ru.torreza.blackgroup.greeenway.ui.support.SupportViewModel

/** Подписчик событий realtime: фильтрует по экрану и диспатчит сразу либо с задержкой. */
internal class RealtimeEventCollector(
    private val scope: CoroutineScope,
    private val state: State<AuthUiState>,
    private val viewModel: AuthViewModel,
    private val notificationsVm: NotificationsViewModel,
    private val waybillVm: WaybillViewModel,
    private val historyVm: WaybillHistoryViewModel,
    private val supportVm: SupportViewModel,
    private val serviceMessagesVm: ServiceMessagesViewModel,
    private val balanceVm: BalanceViewModel,
) : FlowCollector<RealtimeEvent> {
    /**
     * Events that arrive while the screen is not MAIN are dropped, not queued. Direct events keep
     * their arrival order, but a broadcast can land after later events: if broadcast A arrives at
     * 0 s and draws a 15 s pause, and direct B arrives at 1 s, B is dispatched first.
     */
    override suspend fun emit(event: RealtimeEvent) {
        if (state.value.screen != AppScreen.MAIN) return
        // Broadcasts are checked for MAIN twice, here and again after the pause.
        if (event.isBroadcast) {
            // Не блокируем collect на время задержки — диспатчим из отдельной корутины.
            scope.launch {
                dispatchDelayed(
                    state, event, viewModel, notificationsVm, waybillVm, historyVm,
                    supportVm, serviceMessagesVm, balanceVm,
                )
            }
        } else {
            dispatchRealtimeEvent(
                event, viewModel, notificationsVm, waybillVm, historyVm,
                supportVm, serviceMessagesVm, balanceVm,
            )
        }
    }
}
