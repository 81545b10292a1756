/*
 * Renders the paged notifications feed and computes the profile tab's badge flag.
 * NotificationsScreen draws the items already held by NotificationsViewModel, sends mark-read
 * calls on tap, and ends the list with exactly one footer chosen from the loading, error, empty
 * and more-pages states. profileBadge merges three independent signals: unread notifications,
 * MeResponse documents needing attention and unread support replies.
 */
package ru.torreza.blackgroup.greeenway.ui.main.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse
import ru.torreza.blackgroup.greeenway.ui.notifications.NotificationsViewModel
import ru.torreza.blackgroup.greeenway.ui.notifications.formatTimeAgo
import ru.torreza.blackgroup.greeenway.ui.notifications.notificationAccent
import ru.torreza.blackgroup.greeenway.ui.notifications.notificationIcon
import ru.torreza.blackgroup.greeenway.ui.support.SupportViewModel

/** Лента уведомлений: нажатие отмечает уведомление прочитанным, «Прочитать все» — все сразу. */
@Composable
internal fun NotificationsScreen(onBack: () -> Unit, vm: NotificationsViewModel = hiltViewModel()) {
    ScrollColumn {
        SubHeader("Уведомления", onBack)
        // The button appears only while something is unread; markRead is called with no ids here.
        if (vm.unreadCount > 0) TextButton(onClick = { vm.markRead() }) { Text("Прочитать все") }
        // Tapping an unread item marks only its id; tapping an item already read sends nothing.
        vm.items.forEach { n ->
            Surface(
                onClick = { if (!n.read) vm.markRead(listOf(n.id)) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surface,
            ) {
                Row(Modifier.padding(16.dp)) {
                    Icon(notificationIcon(n.type), contentDescription = null, tint = notificationAccent(n.type))
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        // Unread titles are semi-bold, and the dot below repeats the same signal.
                        Text(n.title, fontWeight = if (n.read) FontWeight.Normal else FontWeight.SemiBold, fontSize = 15.sp)
                        if (n.body.isNotBlank()) Text(n.body, fontSize = 14.sp)
                        Text(formatTimeAgo(n.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                    // An unread dot in the primary colour, placed after the text column.
                    if (!n.read) Box(Modifier.padding(start = 8.dp).size(8.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary))
                }
            }
        }
        when {
            // The order of the when branches matters. Loading hides an error, an error hides the
            // empty text, and "Показать ещё" appears only when items exist, nothing is loading,
            // there is no error and endReached is false.
            vm.loading -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            vm.loadError != null -> {
                Text(vm.loadError.orEmpty(), color = MaterialTheme.colorScheme.error)
                // With no items the first page failed, so retry calls load(); otherwise the next
                // page failed, so retry calls loadMore().
                OutlinedButton(onClick = { if (vm.items.isEmpty()) vm.load() else vm.loadMore() }) { Text("Повторить") }
            }
            vm.items.isEmpty() -> Text("Уведомлений пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // When endReached is true nothing is drawn after the items.
            !vm.endReached -> OutlinedButton(onClick = vm::loadMore, Modifier.fillMaxWidth()) { Text("Показать ещё") }
        }
    }
}

/**
 * Точка на вкладке профиля в нижнем меню: непрочитанные уведомления, истёкшие документы или
 * непрочитанный ответ поддержки.
 */
@Composable
fun profileBadge(me: MeResponse): Boolean {
    val notificationsVm: NotificationsViewModel = hiltViewModel()
    val supportVm: SupportViewModel = hiltViewModel()
    // Any one of the three sources is enough to raise the dot. The document check is the same
    // sectionsNeedingAttention set that ProfileList uses for its per-row dots.
    return notificationsVm.unreadCount > 0 || me.sectionsNeedingAttention().isNotEmpty() || supportVm.unread.isNotEmpty()
}
