package ru.torreza.blackgroup.greeenway.ui

import kotlinx.coroutines.delay

import ru.torreza.blackgroup.greeenway.ui.auth.AuthViewModel
import ru.torreza.blackgroup.greeenway.ui.service.ServiceMessagesViewModel

/** Раз в 30 минут проверяет обновление и обновляет служебные сообщения. */
suspend fun periodicUpdateCheck(
    viewModel: AuthViewModel,
    serviceMessagesVm: ServiceMessagesViewModel,
) {
    while (true) {
        // 1_800_000 ms is 30 minutes. The delay comes first, so nothing runs at start, and the
        // loop ends only on cancellation.
        delay(1_800_000L)
        viewModel.checkUpdateInBackground()
        serviceMessagesVm.refresh()
    }
}
