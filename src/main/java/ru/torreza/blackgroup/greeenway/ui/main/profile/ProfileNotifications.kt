package ru.torreza.blackgroup.greeenway.ui.main.profile

import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse
import ru.torreza.blackgroup.greeenway.ui.support.SupportViewModel

/** Лента уведомлений (NotificationsViewModel — ui.notifications, ещё не написан). */
@Composable
internal fun NotificationsScreen(onBack: () -> Unit) {
    ScrollColumn { SubHeader("Уведомления", onBack) }
}

@Composable
internal fun unreadNotifications(): Int = 0

/**
 * Точка на вкладке профиля в нижнем меню: непрочитанные уведомления, истёкшие документы или
 * непрочитанный ответ поддержки.
 */
@Composable
fun profileBadge(me: MeResponse): Boolean {
    val supportVm: SupportViewModel = hiltViewModel()
    return unreadNotifications() > 0 || me.sectionsNeedingAttention().isNotEmpty() || supportVm.unread.isNotEmpty()
}
