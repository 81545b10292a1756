/*
 * Runs the profile tab as a small navigator: one saveable ProfileSubScreen value picks the screen
 * to draw, and back() maps each sub-screen to its parent. External requests arrive through the
 * section and openNotifications states, which are applied in effects and then reset so the same
 * request can be sent again later. The driver and vehicle drafts live here, so the data screen and
 * its photo screen share one ChangeDraft. The file also holds the shared layout helpers
 * ScrollColumn and SubHeader, and rememberPhotoCapture, which the photo screen uses to take
 * pictures into cache files.
 */
package ru.torreza.blackgroup.greeenway.ui.main.profile

import android.net.Uri
import android.os.Vibrator
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowForwardIos
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import ru.torreza.blackgroup.greeenway.core.documents.DeadlineStage
import ru.torreza.blackgroup.greeenway.core.documents.DeadlineThresholds
import ru.torreza.blackgroup.greeenway.core.documents.allDeadlines
import ru.torreza.blackgroup.greeenway.core.documents.moscowToday
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse
import ru.torreza.blackgroup.greeenway.data.repository.ChangeFieldInput
import ru.torreza.blackgroup.greeenway.data.repository.ChangePhotoInput
import ru.torreza.blackgroup.greeenway.ui.components.BuildFooter
import ru.torreza.blackgroup.greeenway.ui.components.DevHazardStripe
import ru.torreza.blackgroup.greeenway.ui.components.ScreenHeader
import ru.torreza.blackgroup.greeenway.ui.components.createPhotoUri
import ru.torreza.blackgroup.greeenway.ui.components.deletePhotoFile
import ru.torreza.blackgroup.greeenway.ui.components.isDevBuild
import ru.torreza.blackgroup.greeenway.ui.components.photoHasContent
import ru.torreza.blackgroup.greeenway.ui.dev.DevSandbox
import ru.torreza.blackgroup.greeenway.ui.dev.DevScreen
import ru.torreza.blackgroup.greeenway.ui.main.prto.PrtoScreen
import ru.torreza.blackgroup.greeenway.ui.notifications.NotificationsViewModel
import ru.torreza.blackgroup.greeenway.ui.support.SupportViewModel

/**
 * Отправка заявки на изменение (AuthViewModel.saveDriverChanges / savePtsChanges): поля, снимки
 * документов, затем onSaved или onFailed (причину показывает сам AuthViewModel).
 */
typealias SaveChanges = (List<ChangeFieldInput>, List<ChangePhotoInput>, () -> Unit, () -> Unit) -> Unit

/**
 * Вкладка профиля: список разделов и их подэкраны. [section] — раздел, запрошенный баннером или
 * уведомлением ("driver", "vehicle", "carrier", "prto", "support"; "" — запроса нет), [openNotifications] —
 * открыть ленту уведомлений; оба сбрасываются, как только раздел открыт. Правки данных водителя
 * уходят в [onSaveDriver], данных ТС — в [onSavePtsMain].
 */
@Composable
fun ProfileTab(
    me: MeResponse,
    section: MutableState<String>,
    openNotifications: MutableState<Boolean>,
    onSaveDriver: SaveChanges,
    onSavePtsMain: SaveChanges,
    modifier: Modifier = Modifier,
) {
    // Saveable, so the open sub-screen survives configuration changes.
    val subScreen = rememberSaveable { mutableStateOf(ProfileSubScreen.LIST) }
    // Records the screen PRTO was opened from, so that back from PRTO can return there instead of
    // always to the list.
    val prtoBack = rememberSaveable { mutableStateOf(ProfileSubScreen.LIST) }
    // Черновики заявок живут, пока водитель ходит между полями и снимками.
    val driverDraft = remember { mutableStateOf<ChangeDraft?>(null) }
    // The two drafts are separate, so personal and vehicle edits do not overwrite each other.
    // Plain remember keeps them only for as long as ProfileTab stays composed.
    val vehicleDraft = remember { mutableStateOf<ChangeDraft?>(null) }
    // One SupportViewModel shared by the list badge, the support screen and the chat.
    val supportVm: SupportViewModel = hiltViewModel()

    fun openPrto(from: ProfileSubScreen) {
        prtoBack.value = from
        subScreen.value = ProfileSubScreen.PRTO
    }
    // Keyed on the value, so resetting it to "" restarts the effect, which then returns early.
    // Unknown targets are ignored but still reset. "prto" does nothing when there is no PRTO
    // window.
    LaunchedEffect(section.value) {
        val target = section.value
        if (target.isEmpty()) return@LaunchedEffect
        when (target) {
            "driver" -> subScreen.value = ProfileSubScreen.PERSONAL
            "vehicle", "carrier" -> subScreen.value = ProfileSubScreen.VEHICLE
            "prto" -> if (me.prtoWindow != null) openPrto(ProfileSubScreen.LIST)
            "support" -> subScreen.value = ProfileSubScreen.SUPPORT
        }
        section.value = ""
    }
    // Clearing the flag after switching screens allows a later request to set it to true again and
    // retrigger the effect.
    LaunchedEffect(openNotifications.value) {
        if (openNotifications.value) {
            subScreen.value = ProfileSubScreen.NOTIFICATIONS
            openNotifications.value = false
        }
    }

    // Photo screens return to their data screen and the chat returns to support. PRTO exits
    // through profileTabRestorePrtoBack without the assignment below, and every other screen goes
    // to the list.
    fun back() {
        subScreen.value = when (subScreen.value) {
            ProfileSubScreen.PERSONAL_PHOTOS -> ProfileSubScreen.PERSONAL
            ProfileSubScreen.VEHICLE_PHOTOS -> ProfileSubScreen.VEHICLE
            ProfileSubScreen.SUPPORT_CHAT -> ProfileSubScreen.SUPPORT
            ProfileSubScreen.PRTO -> return profileTabRestorePrtoBack(subScreen, prtoBack)
            else -> ProfileSubScreen.LIST
        }
    }
    // Disabled on the list, so the system back gesture there is left to the enclosing handlers.
    BackHandler(enabled = subScreen.value != ProfileSubScreen.LIST) { back() }

    Box(modifier.fillMaxSize()) {
        when (subScreen.value) {
            ProfileSubScreen.LIST -> ProfileList(me, supportVm, onOpen = { subScreen.value = it }, onOpenPrto = { openPrto(ProfileSubScreen.LIST) })
            // Drafts are not cleared when leaving the data screen, so returning to it resumes the
            // edit.
            ProfileSubScreen.PERSONAL -> DataScreen(me, DataKind.PERSONAL, driverDraft, ::back, onNext = { subScreen.value = ProfileSubScreen.PERSONAL_PHOTOS })
            ProfileSubScreen.VEHICLE -> DataScreen(
                me, DataKind.VEHICLE, vehicleDraft, ::back,
                onNext = { subScreen.value = ProfileSubScreen.VEHICLE_PHOTOS },
                onOpenPrto = { openPrto(ProfileSubScreen.VEHICLE) },
            )
            ProfileSubScreen.PERSONAL_PHOTOS -> PhotosScreen(me, DataKind.PERSONAL, driverDraft, onSaveDriver, ::back)
            ProfileSubScreen.VEHICLE_PHOTOS -> PhotosScreen(me, DataKind.VEHICLE, vehicleDraft, onSavePtsMain, ::back)
            ProfileSubScreen.PRTO -> {
                val prto = me.prtoWindow
                // If the PRTO window disappears while open, the screen backs out through an effect
                // instead of during composition.
                if (prto != null) PrtoScreen(prto = prto, onBack = ::back) else LaunchedEffect(Unit) { back() }
            }
            ProfileSubScreen.NOTIFICATIONS -> NotificationsScreen(::back)
            ProfileSubScreen.SUPPORT -> SupportScreen(supportVm, ::back, onOpenChat = { subScreen.value = ProfileSubScreen.SUPPORT_CHAT })
            ProfileSubScreen.SUPPORT_CHAT -> SupportChatScreen(supportVm, ::back)
            ProfileSubScreen.DEV -> DevScreenList(::back)
        }
    }
}

/** Разделы ("driver", "vehicle") с истёкшими или истекающими сегодня документами: им нужно внимание водителя. */
internal fun MeResponse.sectionsNeedingAttention(): Set<String> {
    // Collects the profileSection of each deadline that is EXPIRED or LAST_DAY. This is stricter
    // than the Documents card, which also marks WARNING, URGENT and DAY_1 in amber. Duplicates
    // collapse in the set.
    val today = moscowToday()
    val thresholds = DeadlineThresholds.of(documentDeadlines)
    return allDeadlines(this).filter { it.stage(today, thresholds).let { s -> s == DeadlineStage.EXPIRED || s == DeadlineStage.LAST_DAY } }
        .map { it.kind.profileSection }.toSet()
}

@Composable
private fun ProfileList(
    me: MeResponse,
    supportVm: SupportViewModel,
    onOpen: (ProfileSubScreen) -> Unit,
    onOpenPrto: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Looked up once per composition and passed to the header press handler.
    val vibrator = remember { ContextCompat.getSystemService(context, Vibrator::class.java) }
    // Target types of open requests, with nulls dropped; rows compare them with "personal" and
    // "vehicle".
    val pending = me.openChangeRequests.mapNotNull { it.targetType }.toSet()
    val alerts = me.sectionsNeedingAttention()
    ScrollColumn {
        ScreenHeader("Профиль")
        // Долгое удержание плитки открывает режим разработчика (только в dev-сборке).
        Surface(
            Modifier.fillMaxWidth().pointerInput(Unit) {
                // Every press is passed to handleHeaderTilePress with the build flag, scope and
                // vibrator; opening the developer screen is its callback.
                detectTapGestures(onPress = {
                    handleHeaderTilePress(isDevBuild(), scope, vibrator) { onOpen(ProfileSubScreen.DEV) }
                })
            },
            RoundedCornerShape(20.dp),
            MaterialTheme.colorScheme.surface,
        ) {
            Column(Modifier.padding(16.dp)) {
                // A blank full name, including the all-null case, falls back to a generic title.
                Text(me.driver.fullName().ifBlank { "Водитель" }, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // Phone and branch name lines, each skipped when null.
                listOfNotNull(me.driver.phone, me.branch?.name).forEach {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                }
            }
        }
        // The note shows a pending request; the red dot shows expired or last-day driver
        // documents.
        ListRow(Icons.Rounded.Person, "Личные данные", if ("personal" in pending) "На проверке" else null, "driver" in alerts) {
            onOpen(ProfileSubScreen.PERSONAL)
        }
        // The vehicle row exists only with an active vehicle. Its note shows the pending notice in
        // place of the plate.
        me.activeVehicle?.let { v ->
            ListRow(
                Icons.Rounded.DirectionsCar,
                "Транспортное средство",
                if ("vehicle" in pending) "На проверке" else v.licensePlate,
                "vehicle" in alerts,
            ) { onOpen(ProfileSubScreen.VEHICLE) }
        }
        if (me.prtoWindow != null) ListRow(Icons.Rounded.Schedule, "Окно ПРТО", null, false, onOpenPrto)
        // Reads unreadCount from the NotificationsViewModel that hiltViewModel returns here; any
        // unread notification shows a dot.
        ListRow(Icons.Rounded.Notifications, "Уведомления", null, hiltViewModel<NotificationsViewModel>().unreadCount > 0) {
            onOpen(ProfileSubScreen.NOTIFICATIONS)
        }
        ListRow(Icons.AutoMirrored.Rounded.Chat, "Поддержка", null, supportVm.unread.isNotEmpty()) { onOpen(ProfileSubScreen.SUPPORT) }
    }
}

@Composable
private fun ListRow(icon: ImageVector, title: String, note: String?, alert: Boolean, onClick: () -> Unit) {
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                note?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
            }
            // The red alert dot sits just before the chevron.
            if (alert) Box(Modifier.padding(end = 8.dp).size(8.dp).clip(CircleShape).background(MaterialTheme.colorScheme.error))
            Icon(Icons.AutoMirrored.Rounded.ArrowForwardIos, contentDescription = null, Modifier.size(14.dp), MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Режим разработчика: экраны песочницы с их описанием и версия сборки. */
@Composable
private fun DevScreenList(onBack: () -> Unit) {
    ScrollColumn {
        SubHeader("Режим разработчика", onBack)
        DevHazardStripe()
        // One card per DevScreen entry; a tap opens it through DevSandbox and does not change the
        // sub-screen.
        DevScreen.entries.forEach { screen ->
            Surface(onClick = { DevSandbox.show(screen) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
                Column(Modifier.padding(16.dp)) {
                    Text(screen.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(screen.description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
            }
        }
        BuildFooter(Modifier.fillMaxWidth())
    }
}

/** Прокручиваемая колонка подэкрана с отступом под нижнее меню. */
@Composable
internal fun ScrollColumn(content: @Composable ColumnScope.() -> Unit) {
    // Horizontal padding is applied before the top and bottom padding. The 110.dp bottom inset
    // keeps the last item scrollable above the bottom menu.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(top = 12.dp, bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/** Заголовок подэкрана со стрелкой назад. */
@Composable
internal fun SubHeader(title: String, onBack: () -> Unit, subtitle: String? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Назад") }
        // The header keeps its optional subtitle, which PhotosScreen uses for its instructions.
        ScreenHeader(title, subtitle)
    }
}

/**
 * Снимок камерой в новый файл кэша: возвращает запуск съёмки; [onShot] получает снимок, только
 * если камера что-то записала (пустой файл удаляется).
 */
@Composable
internal fun rememberPhotoCapture(onShot: (Uri) -> Unit): () -> Unit {
    val context = LocalContext.current
    // Saveable, so the target URI is still known if the activity is recreated while the camera app
    // is open.
    val pending = rememberSaveable { mutableStateOf<Uri?>(null) }
    // rememberUpdatedState lets the launcher, created once, call the latest onShot instead of the
    // one from the first composition.
    val shot = rememberUpdatedState(onShot)
    // The contract's boolean result is ignored; whether a photo was taken is decided by checking
    // the file's content.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { _ ->
        val uri = pending.value ?: return@rememberLauncherForActivityResult
        // Cleared before onShot runs, so a new capture can start even if the callback fails.
        pending.value = null
        // An empty file, for example after the camera is cancelled, is deleted instead of being
        // handed to onShot.
        if (photoHasContent(context, uri)) shot.value(uri) else context.deletePhotoFile(uri)
    }
    return {
        // While a capture is in flight, further taps are ignored, so two launches cannot race for
        // the same pending slot.
        if (pending.value == null) {
            val uri = context.createPhotoUri()
            pending.value = uri
            launcher.launch(uri)
        }
    }
}
