/*
 * Explains why the app needs location, notifications, camera and microphone, then asks for all of
 * them in one system request. The launcher's callback ignores which permissions were granted and
 * only reports that the dialog has finished. It is up to the caller to check what was granted and
 * decide what to do.
 */
package ru.torreza.blackgroup.greeenway.ui.permissions

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.torreza.blackgroup.greeenway.ui.components.PrimaryButton

/** Разрешения, которые приложение просит перед работой. */
private val RequiredPermissions = buildList {
    // Fine and coarse location are requested together, so on newer Android versions the user may
    // grant only approximate location.
    add(Manifest.permission.ACCESS_FINE_LOCATION)
    add(Manifest.permission.ACCESS_COARSE_LOCATION)
    // POST_NOTIFICATIONS exists only from API 33. Older versions need no runtime grant for
    // notifications, so it is left out there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
    add(Manifest.permission.CAMERA)
    add(Manifest.permission.RECORD_AUDIO)
}.toTypedArray()

/**
 * Объясняет, зачем нужны разрешения, и запрашивает их системным диалогом.
 * [onPermissionsDone] вызывается после ответа; что выдано, проверяет вызывающий.
 */
@Composable
fun PermissionsScreen(onPermissionsDone: () -> Unit) {
    // The granted map is discarded; onPermissionsDone runs after every answer, including when
    // everything is denied.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        onPermissionsDone()
    }
    // spacedBy with CenterVertically spaces the items 16dp apart and centres the whole block on
    // screen.
    Column(
        Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        Text("Разрешения", color = MaterialTheme.colorScheme.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(
            "Чтобы оформлять путевые листы и проходить осмотры, приложению нужен доступ:",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 15.sp,
            lineHeight = 21.sp,
        )
        // These rows only describe each permission; they do not show whether it has been granted.
        PermissionRow(Icons.Rounded.LocationOn, "Геолокация — медпункты рядом и место стоянки")
        PermissionRow(Icons.Rounded.Notifications, "Уведомления — сроки путевого листа, подписки и документов")
        PermissionRow(Icons.Rounded.PhotoCamera, "Камера — медосмотр и фотоконтроль автомобиля")
        PermissionRow(Icons.Rounded.Mic, "Микрофон — жалобы голосом на медосмотре")
        // An 8dp spacer between two 16dp gaps leaves 40dp above the button.
        Spacer(Modifier.padding(top = 8.dp))
        // Every press asks for the whole list again; permissions already granted are answered by
        // the system without a prompt.
        PrimaryButton("Продолжить", { launcher.launch(RequiredPermissions) })
    }
}

/**
 * A single explanation line: an icon in the primary colour followed by text.
 */
@Composable
private fun PermissionRow(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description because the text beside it carries the meaning.
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(14.dp))
        // The fixed line height keeps wrapped descriptions evenly spaced.
        Text(text, color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp, lineHeight = 20.sp)
    }
}
