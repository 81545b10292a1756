/*
 * Shows the view model's current notification banner as a card that slides in from the top. The
 * last non-null banner is kept in local state so the card still has content while its exit
 * animation plays. A timer keyed on the banner dismisses it after BANNER_SHOW_MS. Dismissing,
 * whether by timer, the close button or a tap, goes through the view model, which then shows the
 * next queued banner.
 */
package ru.torreza.blackgroup.greeenway.ui.notifications

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// Сколько баннер висит, если его не трогать.
private const val BANNER_SHOW_MS = 6_000L

/** Баннер нового уведомления поверх главного экрана: иконка и акцент по типу, нажатие открывает раздел. */
@Composable
fun NotificationBannerHost(viewModel: NotificationsViewModel, modifier: Modifier = Modifier) {
    val banner = viewModel.banner
    // Последний баннер остаётся на экране, пока идёт анимация ухода.
    var shown by remember { mutableStateOf(banner) }
    // This assignment is made during composition and only for non-null values, so shown stays on
    // the outgoing banner after banner turns null.
    if (banner != null) shown = banner
    // A new banner restarts the timer. A manual dismiss changes the key and cancels the pending
    // delay, so it cannot close the next banner early.
    LaunchedEffect(banner) {
        if (banner == null) return@LaunchedEffect
        delay(BANNER_SHOW_MS)
        // Shows the next queued banner, or nothing if the queue is empty.
        viewModel.dismissBanner()
    }
    // Visibility follows banner, while the content follows shown, so content outlives visibility
    // during the exit.
    AnimatedVisibility(
        visible = banner != null,
        modifier = modifier,
        enter = slideInVertically { -it } + fadeIn(),
        exit = slideOutVertically { -it } + fadeOut(),
    ) {
        // shown is null only before any banner has appeared.
        val item = shown ?: return@AnimatedVisibility
        val accent = notificationAccent(item.type)
        Surface(
            onClick = { viewModel.openBanner(item) },
            modifier = Modifier.statusBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp).fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 8.dp,
        ) {
            // There is no end padding; the close button's own touch area fills that edge.
            Row(Modifier.padding(start = 14.dp, top = 12.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(notificationIcon(item.type), contentDescription = null, tint = accent, modifier = Modifier.size(28.dp))
                Spacer(Modifier.width(12.dp))
                // The text column takes the leftover width and pushes the close button to the end.
                Column(Modifier.weight(1f)) {
                    Text(
                        item.title,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Banners with a blank body collapse to the title line.
                    if (item.body.isNotBlank()) {
                        Text(
                            item.body,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The time line is dropped when createdAt is null or formats to an empty
                    // string.
                    item.createdAt?.let { formatTimeAgo(it) }?.takeIf { it.isNotEmpty() }?.let {
                        Text(it, color = accent, fontSize = 11.sp)
                    }
                }
                // Closing only dismisses; it does not open the section.
                IconButton(onClick = viewModel::dismissBanner) {
                    Icon(Icons.Rounded.Close, contentDescription = "Закрыть", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
