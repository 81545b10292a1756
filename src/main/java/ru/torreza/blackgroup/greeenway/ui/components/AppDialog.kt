package ru.torreza.blackgroup.greeenway.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

/** Пока true (на экране сервисное сообщение), диалоги приложения не показываются. */
val LocalDialogsSuppressed: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * Модальный диалог приложения. Текст принимается как [message] или [text], подписи кнопок —
 * как confirmText/confirmLabel и dismissText/dismissLabel: вызывающие экраны пишут по-разному.
 * Тап мимо карточки — [onDismiss]; [singleButton] оставляет одну кнопку подтверждения.
 */
@Composable
fun AppDialog(
    title: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    message: String? = null,
    text: String? = message,
    confirmText: String = "ОК",
    confirmLabel: String = confirmText,
    dismissText: String = "Отмена",
    dismissLabel: String = dismissText,
    icon: (@Composable () -> Unit)? = null,
    singleButton: Boolean = false,
    destructive: Boolean = false,
) {
    if (LocalDialogsSuppressed.current) return
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        LaunchedEffect(dialogWindow) { DimWindowEffect(dialogWindow)(this) }
        DisposableEffect(Unit) {
            DialogPresence.enter()
            DialogPresenceDisposable()
        }
        Box(
            Modifier
                .fillMaxSize()
                .clickable(remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            Surface(
                modifier = Modifier.padding(24.dp).widthIn(max = 420.dp).pointerInput(Unit, EmptyTapHandler),
                shape = RoundedCornerShape(28.dp),
                color = MaterialTheme.colorScheme.surface,
            ) {
                Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    icon?.let { Box(Modifier.padding(bottom = 12.dp)) { it() } }
                    Text(
                        title,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    text?.let {
                        Text(
                            it,
                            modifier = Modifier.padding(top = 12.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 15.sp,
                            lineHeight = 21.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                    Row(
                        Modifier.fillMaxWidth().padding(top = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    ) {
                        if (!singleButton) TextButton(onClick = onDismiss) { Text(dismissLabel) }
                        TextButton(
                            onClick = onConfirm,
                            colors = if (destructive) ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                            else ButtonDefaults.textButtonColors(),
                        ) { Text(confirmLabel, fontWeight = FontWeight.SemiBold) }
                    }
                }
            }
        }
    }
}

/** Ошибка с одной кнопкой; закрытие любым способом — [onDismiss]. */
@Composable
fun AppErrorDialog(title: String, message: String, onDismiss: () -> Unit) =
    AppDialog(title = title, message = message, confirmText = "Понятно", onConfirm = onDismiss, onDismiss = onDismiss, singleButton = true)
