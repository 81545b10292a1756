/*
 * Feeds every event from the realtime model's event flow into a single RealtimeEventCollector. The
 * collector is built from the given auth state and feature view models. The calling CoroutineScope
 * is passed on, so delayed broadcast dispatches run as its children.
 */
package ru.torreza.blackgroup.greeenway.ui

import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

import ru.torreza.blackgroup.greeenway.ui.auth.AuthUiState
import ru.torreza.blackgroup.greeenway.ui.auth.AuthViewModel
import ru.torreza.blackgroup.greeenway.ui.main.wallet.BalanceViewModel
import ru.torreza.blackgroup.greeenway.ui.main.waybill.WaybillHistoryViewModel
import ru.torreza.blackgroup.greeenway.ui.main.waybill.WaybillViewModel
import ru.torreza.blackgroup.greeenway.ui.notifications.NotificationsViewModel
import ru.torreza.blackgroup.greeenway.ui.realtime.RealtimeViewModel
import ru.torreza.blackgroup.greeenway.ui.service.ServiceMessagesViewModel
import ru.torreza.blackgroup.greeenway.ui.support.SupportViewModel

/** Собирает realtime-события и передаёт их в RealtimeEventCollector. */
internal suspend fun CoroutineScope.collectRealtimeEvents(
    realtimeVm: RealtimeViewModel,
    state: State<AuthUiState>,
    viewModel: AuthViewModel,
    notificationsVm: NotificationsViewModel,
    waybillVm: WaybillViewModel,
    historyVm: WaybillHistoryViewModel,
    supportVm: SupportViewModel,
    serviceMessagesVm: ServiceMessagesViewModel,
    balanceVm: BalanceViewModel,
) {
    // collect suspends the caller for as long as the flow is collected, so this returns only when
    // the events flow completes or the coroutine is cancelled. Cancelling that scope also cancels
    // any broadcast still waiting out its pause.
    realtimeVm.events.collect(
        RealtimeEventCollector(
            scope = this,
            state = state,
            viewModel = viewModel,
            notificationsVm = notificationsVm,
            waybillVm = waybillVm,
            historyVm = historyVm,
            supportVm = supportVm,
            serviceMessagesVm = serviceMessagesVm,
            balanceVm = balanceVm,
        )
    )
}
