/*
 * Holds back one broadcast realtime event for a random pause, then routes it to
 * dispatchRealtimeEvent along with the feature view models. It is dispatched only if the auth
 * state still shows the MAIN screen once the pause ends.
 */
package ru.torreza.blackgroup.greeenway.ui

import androidx.compose.runtime.State

import kotlin.random.Random

import kotlinx.coroutines.delay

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

/**
 * Широковещательное событие: выжидаем случайную паузу 0…20 с ПЕРЕД диспатчем.
 */
internal suspend fun dispatchDelayed(
    state: State<AuthUiState>,
    event: RealtimeEvent,
    viewModel: AuthViewModel,
    notificationsVm: NotificationsViewModel,
    waybillVm: WaybillViewModel,
    historyVm: WaybillHistoryViewModel,
    supportVm: SupportViewModel,
    serviceMessagesVm: ServiceMessagesViewModel,
    balanceVm: BalanceViewModel,
) {
    // The bound is exclusive, so 20_001 gives a pause from 0 to 20_000 ms inclusive. delay is
    // cancellable, so if the collector's scope is cancelled the event is dropped here and never
    // dispatched.
    delay(Random.nextLong(20_001L))
    // Пользователь мог выйти за эти до 20 с — тогда событие уже неактуально.
    if (state.value.screen == AppScreen.MAIN) {
        dispatchRealtimeEvent(
            event, viewModel, notificationsVm, waybillVm, historyVm,
            supportVm, serviceMessagesVm, balanceVm,
        )
    }
}
