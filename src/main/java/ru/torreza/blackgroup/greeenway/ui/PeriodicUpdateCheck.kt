package ru.torreza.blackgroup.greeenway.ui

import kotlinx.coroutines.delay

import ru.torreza.blackgroup.greeenway.ui.auth.AuthViewModel
import ru.torreza.blackgroup.greeenway.ui.service.ServiceMessagesViewModel

// Интервал фоновой проверки обновлений приложения.
private const val UPDATE_CHECK_INTERVAL_MS = 30 * 60_000L

/** Раз в 30 минут проверяет обновление и обновляет служебные сообщения. */
suspend fun periodicUpdateCheck(
    viewModel: AuthViewModel,
    serviceMessagesVm: ServiceMessagesViewModel,
) {
    while (true) {
        // The delay comes first, so nothing runs at start, and the
        // loop ends only on cancellation.
        delay(UPDATE_CHECK_INTERVAL_MS)
        viewModel.checkUpdateInBackground()
        serviceMessagesVm.refresh()
    }
}
