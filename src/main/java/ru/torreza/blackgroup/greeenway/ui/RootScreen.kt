/*
 * Hosts the app's root composable. It reads the auth ViewModel's state alongside ViewModels that
 * are created once at the root, then chooses the visible screen from uiState.screen inside a
 * fading AnimatedContent. From that state it derives one prioritized top banner and the padding
 * that pushes content below it, plus a set of keyed effects. These effects load or reset
 * ViewModels, plan local expiry reminders, reload /me after the daily limit resets and drive the
 * geolocation log. While the lifecycle is RESUMED, an update-check loop and a main loop run
 * together. dispatchRealtimeEvent maps a realtime event type to reloads, refreshes or a local
 * banner, and overlays stack above the screen in a Box, with a shown service message suppressing
 * other dialogs.
 */
package ru.torreza.blackgroup.greeenway.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.torreza.blackgroup.greeenway.core.documents.DeadlineStage
import ru.torreza.blackgroup.greeenway.core.documents.DeadlineThresholds
import ru.torreza.blackgroup.greeenway.core.documents.DocumentDeadline
import ru.torreza.blackgroup.greeenway.core.documents.allDeadlines
import ru.torreza.blackgroup.greeenway.core.documents.moscowToday
import ru.torreza.blackgroup.greeenway.core.logging.AppLog
import ru.torreza.blackgroup.greeenway.core.notifications.DocumentExpiryScheduler
import ru.torreza.blackgroup.greeenway.core.notifications.SubscriptionExpiryScheduler
import ru.torreza.blackgroup.greeenway.core.notifications.WaybillExpiryScheduler
import ru.torreza.blackgroup.greeenway.core.settings.SettingToggle
import ru.torreza.blackgroup.greeenway.core.subscription.parseIso
import ru.torreza.blackgroup.greeenway.data.remote.dto.RealtimeEvent
import ru.torreza.blackgroup.greeenway.data.remote.dto.ServiceMessageDto
import ru.torreza.blackgroup.greeenway.ui.auth.AppScreen
import ru.torreza.blackgroup.greeenway.ui.auth.AuthScreen
import ru.torreza.blackgroup.greeenway.ui.auth.AuthViewModel
import ru.torreza.blackgroup.greeenway.ui.components.AppErrorDialog
import ru.torreza.blackgroup.greeenway.ui.components.BannerType
import ru.torreza.blackgroup.greeenway.ui.components.LocalDialogsSuppressed
import ru.torreza.blackgroup.greeenway.ui.components.TopBanner
import ru.torreza.blackgroup.greeenway.ui.components.TopBannerData
import ru.torreza.blackgroup.greeenway.ui.components.topBannerHeight
import ru.torreza.blackgroup.greeenway.ui.components.topBannerHeightTappable
import ru.torreza.blackgroup.greeenway.ui.geo.GeoLogViewModel
import ru.torreza.blackgroup.greeenway.ui.main.MainScreen
import ru.torreza.blackgroup.greeenway.ui.main.documents.DocumentNoticeViewModel
import ru.torreza.blackgroup.greeenway.ui.main.prto.PrtoNoticeViewModel
import ru.torreza.blackgroup.greeenway.ui.main.settings.SettingsViewModel
import ru.torreza.blackgroup.greeenway.ui.main.subscription.SubscriptionNoticeViewModel
import ru.torreza.blackgroup.greeenway.ui.main.wallet.BalanceViewModel
import ru.torreza.blackgroup.greeenway.ui.main.waybill.EplViewModel
import ru.torreza.blackgroup.greeenway.ui.main.waybill.EplViewerOverlay
import ru.torreza.blackgroup.greeenway.ui.main.waybill.WaybillHistoryViewModel
import ru.torreza.blackgroup.greeenway.ui.main.waybill.WaybillViewModel
import ru.torreza.blackgroup.greeenway.ui.notifications.NotificationBannerHost
import ru.torreza.blackgroup.greeenway.ui.notifications.NotificationsViewModel
import ru.torreza.blackgroup.greeenway.ui.permissions.PermissionsScreen
import ru.torreza.blackgroup.greeenway.ui.realtime.RealtimeViewModel
import ru.torreza.blackgroup.greeenway.ui.service.ServiceMessageOverlay
import ru.torreza.blackgroup.greeenway.ui.service.ServiceMessagesViewModel
import ru.torreza.blackgroup.greeenway.ui.splash.SplashScreen
import ru.torreza.blackgroup.greeenway.ui.support.SupportViewModel
import ru.torreza.blackgroup.greeenway.ui.update.UpdateScreen

private const val BROADCAST_JITTER_MS = 20_000L

// Запас после момента сброса дневного лимита рейсов, прежде чем перечитать /me.
private const val LIMIT_RESET_GRACE_MS = 5_000L

/**
 * Корневой экран: переключает экраны по AppScreen и держит общие для всех экранов ViewModel.
 */
@Composable
fun RootScreen(
    modifier: Modifier = Modifier,
    viewModel: AuthViewModel = hiltViewModel(),
) {
    // The State object is kept as well as the delegated value on the next line, so
    // rootScreenMainLoop can be handed something it can read later for the current value rather
    // than a snapshot taken when the loop started.
    val uiStateHolder = viewModel.state.collectAsStateWithLifecycle()
    val uiState by uiStateHolder
    // Центр уведомлений живёт в корне: баннеры показываются на любом экране.
    val notificationsVm: NotificationsViewModel = hiltViewModel()
    // Every ViewModel is obtained here in RootScreen, not inside a screen branch. The instances
    // therefore stay the same while uiState.screen changes, and clearing their data on return to
    // AUTH is left to the reset effect below.
    val settingsVm: SettingsViewModel = hiltViewModel()
    val waybillVm: WaybillViewModel = hiltViewModel()
    val eplVm: EplViewModel = hiltViewModel()
    // Канал сервер→клиент: подписка идёт независимо от текущего экрана.
    val realtimeVm: RealtimeViewModel = hiltViewModel()
    val historyVm: WaybillHistoryViewModel = hiltViewModel()
    val supportVm: SupportViewModel = hiltViewModel()
    val subscriptionNoticeVm: SubscriptionNoticeViewModel = hiltViewModel()
    val documentNoticeVm: DocumentNoticeViewModel = hiltViewModel()
    val prtoNoticeVm: PrtoNoticeViewModel = hiltViewModel()
    val balanceVm: BalanceViewModel = hiltViewModel()
    // Сервисные сообщения: оверлей перекрывает любой экран.
    val serviceMessagesVm: ServiceMessagesViewModel = hiltViewModel()
    val geoLogVm: GeoLogViewModel = hiltViewModel()
    val toggles by settingsVm.toggles.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Раздел, куда ведёт тап по баннеру. Главный экран сбрасывает его после перехода.
    var bannerTarget by remember { mutableStateOf<String?>(null) }

    // Просроченные документы считаются по данным /me.
    val expiringDocs = remember(uiState.me) {
        // Until /me is loaded there are no expired documents, so the document banner branch
        // further down cannot fire.
        val me = uiState.me ?: return@remember emptyList<DocumentDeadline>()
        // The remember key is only uiState.me, so the date used here is fixed when /me last
        // changed; a new /me instance recomputes the list against the new date and thresholds.
        val today = moscowToday()
        val thresholds = DeadlineThresholds.of(me.documentDeadlines)
        allDeadlines(me).filter { it.stage(today, thresholds) == DeadlineStage.EXPIRED }
    }

    // Баннер сверху: показывается один, по приоритету условий.
    val topBanner: TopBannerData? = when {
        // Branches are tried top to bottom and the first true one wins. On MAIN, a required
        // pending update shows its banner even while offline. Being offline or having an
        // unreachable server outranks the PRTO, readiness, document and verification banners, and
        // that warning appears on any screen.
        uiState.screen == AppScreen.MAIN &&
            uiState.pendingUpdate != null && uiState.updateRequired ->
            TopBannerData(BannerType.ERROR, "Необходимо обновить приложение", onClick = viewModel::showUpdateScreen)
        // This is the only banner without onClick, so it gets the shorter non-tappable height
        // below.
        !uiState.isOnline || uiState.serverUnreachable -> TopBannerData(BannerType.WARNING, "Нет подключения к интернету")
        // Requires an active vehicle. It fires on the readiness status string or on
        // prtoWindow.configured being exactly false; a missing prtoWindow (null) does not trigger
        // it.
        uiState.screen == AppScreen.MAIN && uiState.me?.activeVehicle != null &&
            (waybillVm.readiness?.status == "prto-window-required" ||
                uiState.me?.prtoWindow?.configured == false) ->
            TopBannerData(
                BannerType.WARNING,
                "Укажите окно ПРТО и место стоянки!",
                onClick = { bannerTarget = "prto" },
            )
        // A null readiness makes the let yield null, which is not true, so no banner shows before
        // readiness is known. A null target makes the tap set bannerTarget to an empty string.
        uiState.screen == AppScreen.MAIN && waybillVm.readiness?.let { !it.ready } == true ->
            TopBannerData(
                BannerType.WARNING,
                readinessBannerText(waybillVm.readiness?.target, waybillVm.readiness?.message),
                onClick = { bannerTarget = waybillVm.readiness?.target ?: "" },
            )
        // One expired document shows its short name and several show a count, e.g. three give
        // "Истёк срок документов: 3". Either way the tap opens the profile section of the first
        // one.
        uiState.screen == AppScreen.MAIN && expiringDocs.isNotEmpty() ->
            TopBannerData(
                BannerType.WARNING,
                if (expiringDocs.size == 1) "Истёк срок: ${expiringDocs.first().kind.short}"
                else "Истёк срок документов: ${expiringDocs.size}",
                onClick = { bannerTarget = expiringDocs.first().kind.profileSection },
            )
        // Only open change requests with targetType "personal" count; the tap leads to the
        // "driver" section.
        uiState.screen == AppScreen.MAIN &&
            uiState.me?.openChangeRequests?.any { it.targetType == "personal" } == true ->
            TopBannerData(
                BannerType.INFO,
                "Ваши данные проходят проверку",
                onClick = { bannerTarget = "driver" },
            )
        else -> null
    }

    // Контент сдвигается вниз на высоту баннера; высота анимируется.
    val bannerHeight by animateDpAsState(
        targetValue = when {
            // The target height follows the chosen banner: 0 dp with no banner, the tappable
            // height when onClick is set, otherwise the plain height. animateDpAsState then moves
            // the content padding smoothly between them.
            topBanner == null -> 0.dp
            topBanner.onClick != null -> topBannerHeightTappable
            else -> topBannerHeight
        },
        label = "topBannerContentPush",
    )

    // LaunchedEffect restarts on every screen change, so notifications load each time the app
    // enters MAIN, not only once.
    LaunchedEffect(uiState.screen) {
        if (uiState.screen == AppScreen.MAIN) notificationsVm.load()
    }

    // Каждый переход экрана пишется в журнал.
    LaunchedEffect(uiState.screen) { AppLog.lifecycle("экран → ${uiState.screen}") }

    // Service messages are re-fetched on any change of screen or of uiState.stage, on every
    // screen.
    LaunchedEffect(uiState.screen, uiState.stage) {
        serviceMessagesVm.refresh()
    }

    // При попадании на авторизацию сбрасываются данные прошлой сессии.
    LaunchedEffect(uiState.screen) {
        // Only the nine ViewModels listed here are cleared. Any other root ViewModel keeps its
        // data across logout unless it is added to this list.
        if (uiState.screen == AppScreen.AUTH) {
            notificationsVm.reset()
            waybillVm.reset()
            eplVm.reset()
            historyVm.reset()
            supportVm.reset()
            subscriptionNoticeVm.reset()
            documentNoticeVm.reset()
            prtoNoticeVm.reset()
            serviceMessagesVm.reset()
        }
    }

    // ЭПЛ пересматривается только при смене его ревизии.
    LaunchedEffect(uiState.me?.activeWaybill?.epl?.revision) {
        // The key is only the EPL revision, so a different active waybill with the same revision
        // does not call this again. Going from a revision to no waybill (null) does restart it,
        // and passes null.
        eplVm.onActiveWaybillChanged(uiState.me?.activeWaybill)
    }

    // Локальные напоминания об истечении рейса с учётом переключателей уведомлений и звука;
    // при смене рейса или переключателей они перепланируются.
    val notifUserOff = toggles[SettingToggle.NOTIF_USER] == false
    // A toggle counts as on unless its map entry is explicitly false, so a missing entry enables
    // it. NOTIF_USER set to false forces the EPL, waybill, subscription and document flags off,
    // while soundOn ignores it.
    val notifEplOn = !notifUserOff && toggles[SettingToggle.NOTIF_USER_EPL] != false
    val notifWaybillOn = !notifUserOff && toggles[SettingToggle.NOTIF_USER_WAYBILL] != false
    val soundOn = toggles[SettingToggle.NOTIF_SOUND] != false
    val activeWaybill = uiState.me?.activeWaybill
    LaunchedEffect(
        activeWaybill?.status,
        activeWaybill?.expiresAt,
        notifEplOn,
        notifWaybillOn,
        soundOn,
    ) {
        val w = activeWaybill
        val exp = w?.expiresAt
        if (w != null && exp != null) {
            // Only the "formed" and "awaiting_exams" statuses get reminders, each through its own
            // scheduler entry point. Any other status, a missing waybill or a missing expiresAt
            // cancels them. The keys are the status and expiry, not the whole waybill.
            when (w.status) {
                "formed" -> WaybillExpiryScheduler.schedule(context, exp, notifEplOn, notifWaybillOn, soundOn)
                "awaiting_exams" -> WaybillExpiryScheduler.scheduleAwaitingExams(
                    context, exp, notifEplOn, notifWaybillOn, soundOn,
                )
                else -> WaybillExpiryScheduler.cancel(context)
            }
        } else {
            WaybillExpiryScheduler.cancel(context)
        }
    }

    // Напоминания об окончании подписки.
    val me = uiState.me
    val subToggleOn = !notifUserOff && toggles[SettingToggle.NOTIF_USER_SUBSCRIPTION] != false
    // The boolean me != null makes the plan rerun when /me appears or disappears even if
    // subscription and autoRenew compare equal. A null me is passed to the scheduler as it is.
    LaunchedEffect(me != null, me?.subscription, me?.autoRenew, subToggleOn, soundOn) {
        SubscriptionExpiryScheduler.plan(context, me, subToggleOn, soundOn)
    }

    // После сброса дневного лимита рейсов /me перечитывается с небольшим запасом.
    val limitResetAt: Long? = uiState.me?.waybillsToday?.resetAt?.let(String::parseIso)
    // isMain is used as a key so that leaving MAIN cancels a pending delay and coming back starts
    // a fresh one.
    val isMain = uiState.screen == AppScreen.MAIN
    LaunchedEffect(limitResetAt, isMain) {
        if (limitResetAt == null || uiState.screen != AppScreen.MAIN) return@LaunchedEffect
        // parseIso yields a Long compared with System.currentTimeMillis, so both are epoch
        // milliseconds. For example, a reset 60 000 ms away waits 65 000 ms before reloadMe, while
        // a reset time already passed does nothing.
        val toReset = limitResetAt - System.currentTimeMillis()
        if (toReset <= 0) return@LaunchedEffect
        delay(LIMIT_RESET_GRACE_MS + toReset)
        viewModel.reloadMe()
    }

    // Напоминания об истечении документов.
    val documentsNotifOn = !notifUserOff && toggles[SettingToggle.NOTIF_USER_DOCUMENTS] != false
    // The effect is keyed on the list of deadline keys, which compares by content, so a change in
    // which deadlines exist replans reminders even when documentDeadlines itself is unchanged.
    val deadlineKeys = me?.let { allDeadlines(it).map { d -> d.key } }
    LaunchedEffect(deadlineKeys, me?.documentDeadlines, documentsNotifOn, soundOn) {
        DocumentExpiryScheduler.plan(context, me, documentsNotifOn, soundOn)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Only an explicit true enables the log; a missing geoLog or enabled flag counts as off.
    val geoLogEnabled = uiState.me?.geoLog?.enabled == true
    LaunchedEffect(geoLogEnabled) { geoLogVm.setEnabled(geoLogEnabled) }
    // Журнал геопозиции ведётся, пока приложение видно на главном экране.
    val onMain = uiState.screen == AppScreen.MAIN
    // Restarting on onMain or geoLogEnabled cancels the previous collection. recordAppOpen
    // runs again each time the app comes back to STARTED.
    LaunchedEffect(lifecycleOwner, onMain, geoLogEnabled) {
        // When the app is off MAIN or logging is disabled the effect ends at once, so no lifecycle
        // collection is left running.
        if (!onMain || !geoLogEnabled) return@LaunchedEffect
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            recordAppOpen(geoLogVm)
        }
    }
    // Flushing happens on each transition into being online while on MAIN, since either key
    // changing restarts the effect.
    LaunchedEffect(uiState.isOnline, onMain) {
        if (uiState.isOnline && onMain) geoLogVm.flush()
    }

    // The observer logs only ON_START and ON_STOP. The value returned by ObserverDisposer is the
    // DisposableEffectResult that Compose runs when lifecycleOwner changes or RootScreen leaves
    // composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> AppLog.lifecycle("приложение на переднем плане")
                Lifecycle.Event.ON_STOP -> AppLog.lifecycle("приложение свёрнуто")
                else -> Unit
            }
        }
        // A LifecycleRegistry brings a newly added observer up to the current state, so if the
        // lifecycle is already started, ON_START is logged right after this call.
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposer(lifecycleOwner, observer)
    }

    // Пока приложение на переднем плане: фоновая проверка обновлений и разбор событий канала.
    LaunchedEffect(lifecycleOwner) {
        // Keyed only on lifecycleOwner, so screen or state changes do not restart these loops.
        // repeatOnLifecycle starts the block anew each time the lifecycle reaches RESUMED.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            launch { periodicUpdateCheck(viewModel, serviceMessagesVm) }
            // The main loop suspends for as long as the RESUMED block runs, so the update loop has to be
            // launched as a child before it. Leaving RESUMED cancels both, and no events are
            // dispatched from here while the app is not resumed.
            rootScreenMainLoop(
                viewModel, serviceMessagesVm, realtimeVm, notificationsVm, waybillVm, uiStateHolder,
                historyVm, supportVm, balanceVm,
            )
        }
    }

    // Сервисное сообщение показывается только вне активной сессии рейса; пока оно на экране,
    // остальные диалоги подавлены.
    val serviceMessage: ServiceMessageDto? = serviceMessagesVm.current?.takeIf { waybillVm.session == null }
    // While a waybill session exists, serviceMessage is null, so the overlay is hidden and dialogs
    // are not suppressed. Once shown, the overlay sets LocalDialogsSuppressed to true for
    // everything inside, including the error dialog below.
    CompositionLocalProvider(LocalDialogsSuppressed provides (serviceMessage != null)) {
        Box(modifier = modifier.fillMaxSize()) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background,
            ) {
                // The branch is picked from the animated screen parameter, but the data comes from
                // the current uiState. During a fade the outgoing screen may therefore see state
                // that no longer fits it, which is why UPDATE and MAIN fall back to SplashScreen
                // when their data is null.
                AnimatedContent(
                    targetState = uiState.screen,
                    modifier = Modifier.padding(top = bannerHeight),
                    transitionSpec = { fadeIn(tween(400)) togetherWith fadeOut(tween(300)) },
                    label = "rootScreen",
                ) { screen ->
                    when (screen) {
                    AppScreen.SPLASH -> SplashScreen()
                    AppScreen.UPDATE -> {
                        // Without a pending update, this falls back to the splash. When the update
                        // is required, onLater is null so postponing is not offered, and
                        // onOpenWaybill is passed only if there is also an active waybill.
                        uiState.pendingUpdate?.let { newVersion ->
                            UpdateScreen(
                                newVersion = newVersion,
                                required = uiState.updateRequired,
                                onLater = if (uiState.updateRequired) null else viewModel::postponeUpdatePrompt,
                                onOpenWaybill = if (uiState.updateRequired && uiState.me?.activeWaybill != null)
                                    viewModel::reopenWaybill else null,
                            )
                        } ?: SplashScreen()
                    }
                    // The auth screen gets the whole state plus one callback per auth action.
                    AppScreen.AUTH -> AuthScreen(
                        state = uiState,
                        onLogin = viewModel::login,
                        onLogout = viewModel::logout,
                        onLogoutAll = viewModel::logoutAll,
                        onResetSession = viewModel::resetSession,
                        onRetryLogin = viewModel::retryLogin,
                        onConfirmDataLoss = viewModel::confirmDataLoss,
                        onDataLossBack = viewModel::dataLossBack,
                        onAbortShippingResume = viewModel::abortShippingResume,
                    )
                    AppScreen.PERMISSIONS -> PermissionsScreen(
                        onPermissionsDone = viewModel::completePermissions,
                    )
                    AppScreen.MAIN -> {
                        // MAIN needs a loaded /me; until it arrives the splash is drawn instead.
                        uiState.me?.let { me ->
                            MainScreen(
                                me = me,
                                isOnline = uiState.isOnline,
                                targetSection = bannerTarget,
                                documentsNotifOn = documentsNotifOn,
                                onTargetSectionConsumed = { bannerTarget = null },
                                updatePending = uiState.pendingUpdate != null && uiState.updateRequired,
                                onCheckForUpdate = viewModel::forceCheckUpdate,
                                refreshPending = uiState.refreshing,
                                onSaveDriver = viewModel::saveDriverChanges,
                                onSavePtsMain = viewModel::savePtsChanges,
                                onSetupSlotTopUp = viewModel::startSlotTopUp,
                                medPoints = uiState.medPoints,
                                medPointsLoading = uiState.medPointsLoading,
                                medPointsRefreshing = uiState.medPointsRefreshing,
                                onRetryMedPoints = viewModel::retryMedPoints,
                                onRefreshMedPoints = viewModel::refreshMedPoints,
                                deviceLocation = uiState.deviceLocation,
                                onResolveAddress = viewModel::resolveAddress,
                                updatePrompt = uiState.updatePrompt,
                                updatePromptRequired = uiState.updatePromptRequired,
                                onApplySubscriptionPlan = viewModel::applySubscriptionPlan,
                                onSetupChecksTopUp = viewModel::startChecksTopUp,
                            )
                        } ?: SplashScreen()
                    }
                    }
                }
            }

            // Лента уведомлений сверху, только на главном экране.
            if (uiState.screen == AppScreen.MAIN) {
                // Padded by the same animated banner height, so the notification feed starts right
                // below the top banner.
                NotificationBannerHost(
                    viewModel = notificationsVm,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = bannerHeight),
                )
            }

            // Баннер висит сверху на всех экранах.
            TopBanner(data = topBanner, modifier = Modifier.align(Alignment.TopCenter))

            // Просмотрщик ЭПЛ поверх остального интерфейса.
            EplViewerOverlay(
                stateProvider = { eplVm.state },
                onViewed = eplVm::revealViewer,
                onRetry = { eplVm.retry() },
                onClose = eplVm::close,
            )

            // Во время выхода из аккаунта тапы перекрываются полноэкранной завесой.
            if (uiState.loggingOut) {
                // Drawn after the EPL viewer in the Box, so the logout veil sits above it and
                // blocks taps on it too.
                LogoutOverlay()
            }

            // As the last child of the Box, the service message overlay covers the logout veil,
            // the EPL viewer and the banners; it is also given the number of queued messages.
            if (serviceMessage != null) {
                ServiceMessageOverlay(
                    serviceMessage,
                    serviceMessagesVm.messages.size,
                    serviceMessagesVm::acknowledge,
                )
            }
        }

        // The error dialog sits outside the Box but inside the provider, so it can read
        // LocalDialogsSuppressed.
        uiState.error?.let { error ->
            AppErrorDialog(
                title = error.title,
                message = error.message,
                onDismiss = viewModel::dismissError,
            )
        }
    }
}

// Текст баннера о неполных данных для цели проверки готовности к рейсу.
private fun readinessBannerText(target: String?, message: String? = null): String = when (target) {
    "driver" -> "Профиль заполнен не полностью!"
    "vehicle" -> "Данные автомобиля заполнены не полностью!"
    "carrier" -> message?.takeIf { it.isNotBlank() }
        ?: "Данные перевозчика заполнены не полностью!"
    else -> "Данные заполнены не полностью!"
}

// Реакция на событие канала сервер→клиент: перечитать нужные данные или показать баннер.
internal fun dispatchRealtimeEvent(
    event: RealtimeEvent,
    authVm: AuthViewModel,
    notificationsVm: NotificationsViewModel,
    waybillVm: WaybillViewModel,
    historyVm: WaybillHistoryViewModel,
    supportVm: SupportViewModel,
    serviceMessagesVm: ServiceMessagesViewModel,
    balanceVm: BalanceViewModel,
) {
    // Order matters: exact types and prefixes that end with return are checked before the when
    // below. For example, "support_message.new" is handled by the support branch and never reaches
    // the fallback reload.
    if (event.type == "session.revoked") {
        authVm.onSessionRevoked()
        return
    }
    // A balance change reloads /me and refreshes the wallet balance quietly, then stops.
    if (event.type == "balance.changed") {
        authVm.reloadMe()
        balanceVm.refreshQuiet()
        return
    }
    if (event.type == "driver_access.updated") {
        authVm.reloadMe()
        return
    }
    // Any type beginning with "service_message." only re-fetches service messages.
    if (event.type.startsWith("service_message.")) {
        serviceMessagesVm.refresh()
        return
    }
    if (event.type == "app_release.updated") {
        authVm.checkUpdateInBackground()
        return
    }
    // A type such as "support_ticket.assigned" lands here, because every support event shares the
    // "support_" prefix.
    if (event.type.startsWith("support_")) {
        // Баннер не показывается, если пользователь уже смотрит этот тикет.
        supportVm.onRealtimeEvent(event.id)
        // supportVm.onRealtimeEvent has already been called, so ticket data updates even when the
        // banner is skipped. A null id never matches, so such an event always raises the banner.
        if (event.id != null && supportVm.currentTicket?.id == event.id) return
        notificationsVm.emitLocalBanner(
            "support_message",
            "Техподдержка",
            when {
                // The text is chosen from the type: a "support_message" prefix means a reply, a
                // type containing "assigned" means the ticket was taken, and anything else reports
                // a status change.
                event.type.startsWith("support_message") -> "Специалист ответил на ваше обращение"
                event.type.contains("assigned") -> "Ваше обращение взяли в работу"
                else -> "Статус обращения изменился"
            },
        )
        return
    }
    when {
        event.type == "notification.created" -> notificationsVm.poll()
        // Vehicle and driver updates both reload /me and re-check readiness, since either can
        // change whether a trip can start.
        event.type == "vehicle.updated" -> {
            authVm.reloadMe()
            waybillVm.refreshReadiness()
        }
        event.type == "driver.updated" -> {
            authVm.reloadMe()
            waybillVm.refreshReadiness()
        }
        event.type.startsWith("verification.") -> authVm.reloadMe()
        event.type == "public_check.reissued" -> authVm.reloadMe()
        event.type.startsWith("subscription.") -> {
            authVm.reloadMe()
            balanceVm.refreshQuiet()
        }
        // "waybill.updated" is matched exactly before the "waybill." prefix branch, so it reloads
        // /me and invalidates history without re-checking readiness.
        event.type == "waybill.updated" -> {
            authVm.reloadMe()
            historyVm.invalidate()
        }
        // Other EPL, waybill, medical exam and technical exam events reload /me, re-check
        // readiness and invalidate waybill history.
        event.type.startsWith("epl.") || event.type.startsWith("waybill.") ||
            event.type.startsWith("med_exam.") || event.type.startsWith("tech_exam.") -> {
            authVm.reloadMe()
            waybillVm.refreshReadiness()
            historyVm.invalidate()
        }
        // Неизвестный тип события: просто перечитать /me.
        else -> authVm.reloadMe()
    }
}

/**
 * Draws a 55% scrim over the whole screen, with a spinner and a "Выходим…" label centred on it.
 */
@Composable
private fun LogoutOverlay() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.55f))
            // Перехватывает тапы, чтобы они не доходили до экрана под завесой.
            .pointerInput(Unit) { },
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(strokeWidth = 3.dp)
            Spacer(Modifier.height(16.dp))
            Text(
                text = "Выходим…",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
            )
        }
    }
}
