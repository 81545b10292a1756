/*
 * Shows an update prompt for the version described by an AppVersionDto. The title, and whether an
 * explanatory line appears, depend on `required`. Release notes appear only when they hold
 * non-blank text. The update button appears only when the DTO carries a download URL. Each of the
 * other two buttons appears only when its callback is non-null. The screen keeps no state of its
 * own, and every click goes either to a system intent or to a caller's callback.
 */
package ru.torreza.blackgroup.greeenway.ui.update

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.torreza.blackgroup.greeenway.data.remote.dto.AppVersionDto
import ru.torreza.blackgroup.greeenway.ui.components.PrimaryButton

/**
 * Новая версия приложения. «Обновить» открывает ссылку на её загрузку; [onLater] и
 * [onOpenWaybill] показываются, только когда переданы.
 */
@Composable
fun UpdateScreen(
    newVersion: AppVersionDto,
    required: Boolean,
    onLater: (() -> Unit)?,
    onOpenWaybill: (() -> Unit)?,
) {
    // Taken here, outside the click lambda, because `LocalContext.current` can only be read during
    // composition.
    val context = LocalContext.current
    Column(
        Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Rounded.SystemUpdate, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(56.dp))
        Text(
            if (required) "Необходимо обновить приложение" else "Доступна новая версия",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text("Версия ${newVersion.versionName}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
        // Only a required update explains that the installed version is no longer supported.
        if (required) {
            Text(
                "Эта версия больше не поддерживается. Чтобы продолжить работу, установите обновление.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
        // Null, empty and whitespace-only notes all show nothing.
        newVersion.notes?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp, lineHeight = 20.sp, modifier = Modifier.fillMaxWidth())
        }
        // Without a download URL there is no "Обновить" button at all, so a required update with
        // no URL leaves the user only the buttons whose callbacks were passed.
        newVersion.downloadUrl?.let { url ->
            PrimaryButton("Обновить", {
                // FLAG_ACTIVITY_NEW_TASK lets the intent start even when the context is not an
                // Activity. runCatching swallows a failed start, such as no app to handle the URI,
                // so a tap then does nothing instead of crashing.
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            })
        }
        onOpenWaybill?.let {
            OutlinedButton(onClick = it, modifier = Modifier.fillMaxWidth().height(52.dp)) { Text("Открыть путевой лист") }
        }
        // Leaving `onLater` null is what makes an update impossible to dismiss from this screen.
        onLater?.let { TextButton(onClick = it) { Text("Позже") } }
    }
}
