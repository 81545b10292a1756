/*
 * Builds a scrolling Compose settings screen with four expandable cards (interface, notifications,
 * storage, app info) and a logout button that opens a confirmation dialog. Toggle values flow from
 * SettingsViewModel.toggles into SettingsSwitchRow, and each switch writes back through vm.set, so
 * a row shows the new value only after the view model's flow emits it. Child notification rows are
 * disabled while their parent switch is off, but their own stored values stay untouched. The
 * storage card refreshes its data whenever the active waybill id changes and passes the same id to
 * clearEplCache when the user confirms a clear.
 */
package ru.torreza.blackgroup.greeenway.ui.main.settings

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForwardIos
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.LaunchedEffect
import ru.torreza.blackgroup.greeenway.core.haptic.hapticTap
import ru.torreza.blackgroup.greeenway.core.settings.SettingToggle
import ru.torreza.blackgroup.greeenway.core.storage.formatBytes
import ru.torreza.blackgroup.greeenway.ui.components.AppDialog
import ru.torreza.blackgroup.greeenway.ui.components.BrandLogo
import ru.torreza.blackgroup.greeenway.ui.components.ExpandableCard
import ru.torreza.blackgroup.greeenway.ui.components.ScreenHeader

/**
 * Hosts the whole tab. activeWaybillId goes only to the storage card, and onLogout is never called
 * from the button directly, only from the confirm action of the logout dialog.
 */
@Composable
fun SettingsTab(
    modifier: Modifier = Modifier,
    activeWaybillId: String? = null,
    onLogout: () -> Unit = {},
    vm: SettingsViewModel = hiltViewModel()
) {
    // Lifecycle-aware collection pauses while the screen is below the started state, and the rows
    // pick up any missed changes when it resumes.
    val toggles by vm.toggles.collectAsStateWithLifecycle()
    // Held with remember, not rememberSaveable, so an open logout dialog closes after a
    // configuration change.
    var showLogout by remember { mutableStateOf(false) }

    // The padding comes after verticalScroll, so it sits inside the scrolled content; the large
    // bottom inset lets the logout button scroll clear of the bottom edge.
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 12.dp, bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ScreenHeader("Настройки", subtitle = "Внешний вид, уведомления и сведения о приложении.")

        ExpandableCard("Интерфейс", Icons.Rounded.Palette) {
            // Each row is fully controlled: checked comes from toggleOn, so a toggle missing from
            // the map shows its default, and flipping the switch only asks vm.set to change the
            // value.
            SettingsSwitchRow(
                "Использовать светлую тему",
                toggleOn(toggles, SettingToggle.UI_LIGHT_THEME),
                { vm.set(SettingToggle.UI_LIGHT_THEME, it) },
                subtitle = "Светлое оформление приложения"
            )
            SettingsSwitchRow(
                "Свечение внутри меню",
                toggleOn(toggles, SettingToggle.UI_MENU_GLOW),
                { vm.set(SettingToggle.UI_MENU_GLOW, it) },
                subtitle = "Подсветка активного пункта в нижнем меню"
            )
        }

        ExpandableCard("Уведомления", Icons.Rounded.Notifications) {
            val sound = toggleOn(toggles, SettingToggle.NOTIF_SOUND)
            SettingsSwitchRow(
                "Звук", sound, { vm.set(SettingToggle.NOTIF_SOUND, it) },
                subtitle = "Звуковое сопровождение уведомлений"
            )

            GroupDivider()

            // system gates the two indented rows below. When it is false they render dimmed and
            // disabled, but they still show their stored values, so turning system back on
            // restores the earlier choices unchanged.
            val system = toggleOn(toggles, SettingToggle.NOTIF_SYSTEM)
            SettingsSwitchRow(
                "Системные уведомления", system, { vm.set(SettingToggle.NOTIF_SYSTEM, it) },
                subtitle = "Важные события сервиса"
            )
            SettingsSwitchRow(
                "Итоги верификации",
                toggleOn(toggles, SettingToggle.NOTIF_SYS_VERIFICATION),
                { vm.set(SettingToggle.NOTIF_SYS_VERIFICATION, it) },
                enabled = system,
                indent = true
            )
            SettingsSwitchRow(
                "Итоги ДМО и ДТО",
                toggleOn(toggles, SettingToggle.NOTIF_SYS_INSPECTION),
                { vm.set(SettingToggle.NOTIF_SYS_INSPECTION, it) },
                enabled = system,
                indent = true
            )

            GroupDivider()

            // Same gating as system above, applied to the four indented user reminder rows that
            // follow.
            val user = toggleOn(toggles, SettingToggle.NOTIF_USER)
            SettingsSwitchRow(
                "Пользовательские уведомления", user, { vm.set(SettingToggle.NOTIF_USER, it) },
                subtitle = "Напоминания по вашим документам и рейсам"
            )
            SettingsSwitchRow(
                "За час до конца ЭПЛ",
                toggleOn(toggles, SettingToggle.NOTIF_USER_EPL),
                { vm.set(SettingToggle.NOTIF_USER_EPL, it) },
                enabled = user,
                indent = true
            )
            SettingsSwitchRow(
                "Закрытие путевого листа",
                toggleOn(toggles, SettingToggle.NOTIF_USER_WAYBILL),
                { vm.set(SettingToggle.NOTIF_USER_WAYBILL, it) },
                subtitle = "За час и в момент закрытия",
                enabled = user,
                indent = true
            )
            SettingsSwitchRow(
                "Окончание подписки",
                toggleOn(toggles, SettingToggle.NOTIF_USER_SUBSCRIPTION),
                { vm.set(SettingToggle.NOTIF_USER_SUBSCRIPTION, it) },
                subtitle = "За 3 дня, за сутки, за час и в момент",
                enabled = user,
                indent = true
            )
            SettingsSwitchRow(
                "Сроки документов",
                toggleOn(toggles, SettingToggle.NOTIF_USER_DOCUMENTS),
                { vm.set(SettingToggle.NOTIF_USER_DOCUMENTS, it) },
                subtitle = "ОСАГО, ОСГОП, диагностическая карта, разрешение и ВУ",
                enabled = user,
                indent = true
            )
        }

        ExpandableCard("Хранилище", Icons.Rounded.Storage) {
            // The active waybill id is passed through so both the storage refresh and the clear
            // action know which waybill is current.
            StorageContent(vm, activeWaybillId)
        }

        // The card body comes from a lambda held on SettingsTabComposables rather than an inline
        // block.
        ExpandableCard("О приложении", Icons.Rounded.Info, SettingsTabComposables.aboutContent)

        Spacer(Modifier.height(8.dp))
        LogoutButton(onClick = { showLogout = true })
    }

    // The dialog is composed outside the scrolling Column, so its state does not depend on scroll
    // position.
    if (showLogout) {
        // Confirming calls onLogout without resetting showLogout; only dismissal clears the flag
        // here.
        AppDialog(
            title = "Выйти из аккаунта?",
            message = "Чтобы снова войти, понадобится номер телефона и PIN-код.",
            confirmLabel = "Выйти",
            onConfirm = onLogout,
            onDismiss = { showLogout = false },
            icon = SettingsTabComposables.logoutIcon,
            dismissLabel = "Отмена",
            destructive = true
        )
    }
}

// Falls back to the toggle's default when no value is stored.
private fun toggleOn(map: Map<SettingToggle, Boolean>, toggle: SettingToggle): Boolean =
    map[toggle] ?: toggle.default

/**
 * Plays the haptic tap before calling onClick, in the same click handler; the button's inner
 * content comes from SettingsTabComposables.
 */
@Composable
private fun LogoutButton(onClick: () -> Unit) {
    val view = LocalView.current
    Surface(
        onClick = { hapticTap(view); onClick() },
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        color = MaterialTheme.colorScheme.surface,
        shape = RoundedCornerShape(20.dp),
        content = SettingsTabComposables.logoutButtonContent
    )
}

/**
 * A controlled switch row: the caller owns checked, and the row only forwards changes. enabled
 * dims the text and disables the Switch, and indent shifts the row right to mark it as a child of
 * the row above.
 */
@Composable
private fun SettingsSwitchRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    enabled: Boolean = true,
    indent: Boolean = false
) {
    val view = LocalView.current
    // A disabled row drops both text colours to 40% opacity; the Switch dims itself through its
    // enabled parameter.
    val alpha = if (enabled) 1f else 0.4f
    // The indent padding is applied before the vertical padding, so an indented row gets 14dp at
    // the start plus 10dp above and below.
    Row(
        modifier
            .fillMaxWidth()
            .padding(start = if (indent) 14.dp else 0.dp)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text all the width the switch doesn't need, so long titles and
        // subtitles wrap instead of pushing the switch off the row.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
            // With no subtitle the 2dp spacer is skipped as well, so single-line rows stay
            // compact.
            if (subtitle != null) {
                Spacer(Modifier.height(2.dp))
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = alpha),
                    fontSize = 12.sp,
                    lineHeight = 16.sp
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Switch(
            checked = checked,
            onCheckedChange = { hapticTap(view); onCheckedChange(it) },
            enabled = enabled
        )
    }
}

/**
 * Thin separator between toggle groups, also used inside the storage card, with 6dp above and
 * below.
 */
@Composable
private fun GroupDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 6.dp),
        color = MaterialTheme.colorScheme.outlineVariant
    )
}

/**
 * Reads model.storage on each recomposition and keeps its own clear-confirmation flag. The clear
 * button is shown only once loading has finished.
 */
@Composable
private fun StorageContent(model: SettingsViewModel, activeWaybillId: String?) {
    val storage = model.storage
    var showClear by remember { mutableStateOf(false) }
    val view = LocalView.current

    // The effect runs when this content first composes and again each time activeWaybillId
    // changes, including changes to or from null; a change cancels the previous run.
    LaunchedEffect(activeWaybillId) { model.refreshStorage(activeWaybillId) }

    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // While loading, only the spinner is shown. The clear button is not composed at all, so a
        // clear cannot start from stale numbers.
        if (storage.loading) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Center
            ) {
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Память устройства",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
                // Progress is passed as a lambda, so usedFraction is read when the bar draws
                // rather than when this block composes.
                LinearProgressIndicator(
                    progress = { storage.device.usedFraction },
                    modifier = Modifier.fillMaxWidth()
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(
                        "Занято ${formatBytes(storage.device.usedBytes)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                    Text(
                        "Всего ${formatBytes(storage.device.totalBytes)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
            }
            GroupDivider()
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Скачанные путевые листы",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    formatBytes(storage.eplCacheBytes),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Журнал работы",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    formatBytes(storage.logsBytes),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // The button is enabled only when there is something to clear and no clear is running.
            // For example, clearableBytes 0 disables it even if the cached-waybills total above is
            // non-zero, and clearing true disables it whatever the size.
            val clearable = storage.clearableBytes > 0 && !model.clearing
            OutlinedButton(
                onClick = { hapticTap(view); showClear = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = clearable
            ) { Text("Очистить хранилище") }
        }
    }

    // The message is rebuilt on every recomposition from the current clearableBytes. The second
    // paragraph is added only when an active waybill id is present.
    if (showClear) {
        val message = buildString {
            append("Ранее скачанные путевые листы (${formatBytes(storage.clearableBytes)}) ")
            append("будут удалены с устройства — при следующем просмотре их придётся загрузить заново.")
            if (activeWaybillId != null) {
                append("\n\nДокумент действующего путевого листа сохраним — он останется доступен без интернета.")
            }
        }
        // Confirming passes the same id that keyed the refresh to clearEplCache and closes the
        // dialog at once, without waiting for the clear to finish.
        AppDialog(
            title = "Очистить хранилище?",
            message = message,
            confirmLabel = "Очистить",
            onConfirm = { model.clearEplCache(activeWaybillId); showClear = false },
            onDismiss = { showClear = false },
            dismissLabel = "Отмена",
            destructive = true
        )
    }
}

/**
 * Gets ReinstallViewModel from Hilt, scoped to the nearest ViewModelStoreOwner. Tapping the button
 * opens the reinstall dialog and starts the process; dismissing the dialog closes both again.
 */
@Composable
internal fun AboutContent() {
    val reinstall: ReinstallViewModel = hiltViewModel()
    var showReinstall by remember { mutableStateOf(false) }
    val view = LocalView.current

    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        BrandLogo(size = 44.dp)
        Spacer(Modifier.height(10.dp))
        Text(
            "Версия 2.1.1-dev (261111)",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
        Spacer(Modifier.height(14.dp))
        OutlinedButton(
            onClick = { hapticTap(view); showReinstall = true; reinstall.start() },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            content = SettingsTabComposables.reinstallButtonContent
        )
    }
    if (showReinstall) {
        // Dismissal clears the flag before calling reinstall.close(), the counterpart of the
        // start() made when the dialog opened.
        ReinstallDialog(reinstall, onDismiss = { showReinstall = false; reinstall.close() })
    }
    // These elements sit outside the Column, so they are laid out by whatever parent composes
    // AboutContent, not centred like the logo block.
    Spacer(Modifier.height(10.dp))
    AboutLinkRow("Пользовательское соглашение")
    AboutLinkRow("Политика конфиденциальности")
    Spacer(Modifier.height(4.dp))
}

/**
 * A plain link row with no navigation: every tap plays a haptic and shows the same short toast.
 */
@Composable
private fun AboutLinkRow(title: String) {
    val context = LocalContext.current
    val view = LocalView.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                hapticTap(view)
                Toast.makeText(context, "Скоро будет опубликовано!", Toast.LENGTH_SHORT).show()
            }
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            modifier = Modifier.weight(1f)
        )
        Icon(
            Icons.AutoMirrored.Rounded.ArrowForwardIos,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
