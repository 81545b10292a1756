/*
 * Full-screen modal card for one service message, drawn on a dimmed scrim over whatever screen is
 * below. The only way out is the button, which calls onDismiss.
 */
package ru.torreza.blackgroup.greeenway.ui.service

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.torreza.blackgroup.greeenway.data.remote.dto.ServiceMessageDto
import ru.torreza.blackgroup.greeenway.ui.components.PrimaryButton

/** Служебное сообщение поверх любого экрана; [count] — сколько их в очереди вместе с этим. */
@Composable
fun ServiceMessageOverlay(message: ServiceMessageDto, count: Int, onDismiss: () -> Unit) {
    // The scrim fills the whole window with the theme scrim color at 55% opacity.
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.55f))
            // Тапы мимо карточки не доходят до экрана под сообщением.
            .pointerInput(Unit) { },
        contentAlignment = Alignment.Center,
    ) {
        // Width is capped at 420 dp so the card stays readable on wide screens, while it shrinks
        // within the 24 dp margin on phones.
        Surface(Modifier.padding(24.dp).widthIn(max = 420.dp), shape = RoundedCornerShape(28.dp)) {
            // The column scrolls, which keeps the button reachable when the body is longer than
            // the screen.
            Column(Modifier.padding(24.dp).verticalScroll(rememberScrollState())) {
                // For a single message the counter line is left out; it appears from two queued
                // messages up.
                if (count > 1) {
                    Text("Сообщений: $count", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
                Text(message.title, color = MaterialTheme.colorScheme.onSurface, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(
                    message.body,
                    modifier = Modifier.padding(top = 12.dp, bottom = 20.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp,
                    lineHeight = 21.sp,
                )
                // Dismissal is left to the caller, which decides what comes next in the queue.
                PrimaryButton("Понятно", onDismiss)
            }
        }
    }
}
