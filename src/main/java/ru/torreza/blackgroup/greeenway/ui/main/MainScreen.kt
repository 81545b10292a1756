package ru.torreza.blackgroup.greeenway.ui.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import ru.torreza.blackgroup.greeenway.core.location.DeviceLocation
import ru.torreza.blackgroup.greeenway.data.remote.dto.AppVersionDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.MedPointDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.PurchaseSubscriptionResponse
import ru.torreza.blackgroup.greeenway.ui.auth.AuthViewModel
import ru.torreza.blackgroup.greeenway.ui.components.AppDialog
import ru.torreza.blackgroup.greeenway.ui.main.documents.DocumentNoticeViewModel
import ru.torreza.blackgroup.greeenway.ui.main.profile.ProfileTab
import ru.torreza.blackgroup.greeenway.ui.main.profile.SaveChanges
import ru.torreza.blackgroup.greeenway.ui.main.profile.profileBadge
import ru.torreza.blackgroup.greeenway.ui.main.prto.PrtoNoticeViewModel
import ru.torreza.blackgroup.greeenway.ui.main.settings.SettingsTab
import ru.torreza.blackgroup.greeenway.ui.main.subscription.SubscriptionNoticeViewModel
import ru.torreza.blackgroup.greeenway.ui.main.wallet.WalletTab
import ru.torreza.blackgroup.greeenway.ui.main.waybill.WaybillViewModel
import ru.torreza.blackgroup.greeenway.ui.notifications.NotificationsViewModel

/**
 * Главный экран: вкладки над нижним баром, переходы по баннерам и запросам уведомлений, автоматические
 * окна по одному (порядок [AutoDialog]). Вход, выход и обновление — через тот же AuthViewModel, что у RootScreen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    me: MeResponse,
    isOnline: Boolean,
    targetSection: String?,
    documentsNotifOn: Boolean,
    onTargetSectionConsumed: () -> Unit,
    updatePending: Boolean,
    onCheckForUpdate: () -> Unit,
    refreshPending: Boolean,
    onSaveDriver: SaveChanges,
    onSavePtsMain: SaveChanges,
    onSetupSlotTopUp: () -> Unit,
    medPoints: List<MedPointDto>?,
    medPointsLoading: Boolean,
    medPointsRefreshing: Boolean,
    onRetryMedPoints: () -> Unit,
    onRefreshMedPoints: () -> Unit,
    deviceLocation: DeviceLocation?,
    onResolveAddress: (Double, Double, (String?) -> Unit) -> Unit,
    updatePrompt: AppVersionDto?,
    updatePromptRequired: Boolean,
    onApplySubscriptionPlan: (PurchaseSubscriptionResponse) -> Unit,
    onSetupChecksTopUp: () -> Unit,
) {
    val authVm: AuthViewModel = hiltViewModel()
    val notificationsVm: NotificationsViewModel = hiltViewModel()
    val waybillVm: WaybillViewModel = hiltViewModel()
    val subscriptionNoticeVm: SubscriptionNoticeViewModel = hiltViewModel()
    val prtoNoticeVm: PrtoNoticeViewModel = hiltViewModel()
    val documentNoticeVm: DocumentNoticeViewModel = hiltViewModel()

    val selectedTab = rememberSaveable { mutableStateOf(MainTab.WAYBILL) }
    val openNotifications = remember { mutableStateOf(false) }
    val profileSection = remember { mutableStateOf("") }
    val bottomBarVisible = remember { mutableStateOf(true) }
    // Пока идут осмотры, вкладку не переключают ни баннеры, ни уведомления.
    val locked = waybillVm.session != null

    LaunchedEffect(locked) { notificationsVm.tabRequests.collect(MainTabCollector(locked, selectedTab, openNotifications)) }
    LaunchedEffect(locked) { notificationsVm.sectionRequests.collect(ProfileSectionCollector(locked, selectedTab, profileSection)) }
    // Тап по баннеру RootScreen: раздел профиля; пустая цель — никуда.
    LaunchedEffect(targetSection) {
        val target = targetSection ?: return@LaunchedEffect
        onTargetSectionConsumed()
        if (target.isNotEmpty()) ProfileSectionCollector(locked, selectedTab, profileSection).emit(target)
    }
    fun openSection(section: String) {
        selectedTab.value = MainTab.PROFILE
        profileSection.value = section
    }

    LaunchedEffect(me.subscription, me.autoRenew) { SubscriptionNoticeRefresh(subscriptionNoticeVm, me).run() }
    LaunchedEffect(me.activeVehicle?.id, me.prtoWindow?.configured) { prtoNoticeVm.refresh(me) }
    LaunchedEffect(me, documentsNotifOn, documentNoticeVm.dismissals) {
        DocumentNoticeRefresh(documentNoticeVm, me, documentsNotifOn, notificationsVm).run()
    }

    CompositionLocalProvider(LocalBottomBarVisible provides bottomBarVisible) {
        Box(Modifier.fillMaxSize()) {
            val tabModifier = Modifier.fillMaxSize().statusBarsPadding()
            when (selectedTab.value) {
                MainTab.MED_POINTS -> {
                    // Вкладка открыта — уточнить позицию; список, который не загрузился, запросить снова.
                    LaunchedEffect(Unit) {
                        authVm.refreshDeviceLocation()
                        if (medPoints == null && !medPointsLoading) authVm.reloadMedPoints()
                    }
                    MedPointsTab(
                        medPoints = medPoints,
                        loading = medPointsLoading,
                        refreshing = medPointsRefreshing,
                        onRetry = onRetryMedPoints,
                        onRefresh = { onRefreshMedPoints(); authVm.refreshDeviceLocation() },
                        deviceLocation = deviceLocation,
                        onResolveAddress = onResolveAddress,
                        modifier = tabModifier,
                    )
                }
                MainTab.WALLET -> WalletTab(me, onOpenSubscription = {}, onTopUp = onSetupSlotTopUp, modifier = tabModifier)
                MainTab.WAYBILL -> PullToRefreshBox(refreshPending, onRefresh = authVm::refreshMe, modifier = tabModifier) {
                    WaybillTab(
                        me = me,
                        medPoints = medPoints,
                        onOpenSubscription = {},
                        onOpenPrto = { openSection("prto") },
                        onOpenSupport = { openSection("support") },
                        onOpenPoints = { selectedTab.value = MainTab.MED_POINTS },
                    )
                }
                MainTab.SETTINGS -> SettingsTab(tabModifier, activeWaybillId = me.activeWaybill?.id, onLogout = authVm::logout)
                MainTab.PROFILE -> PullToRefreshBox(refreshPending, onRefresh = authVm::refreshMe, modifier = tabModifier) {
                    ProfileTab(me, profileSection, openNotifications, onSaveDriver, onSavePtsMain)
                }
            }
            AnimatedVisibility(
                visible = bottomBarVisible.value,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically { it },
                exit = slideOutVertically { it },
            ) {
                BottomNavBar(
                    selected = selectedTab.value,
                    onSelect = { selectedTab.value = it },
                    modifier = Modifier.navigationBarsPadding(),
                    profileBadge = profileBadge(me),
                )
            }
        }
    }

    val autoDialog = AutoDialog.entries.firstOrNull {
        when (it) {
            AutoDialog.UPDATE -> updatePrompt != null
            AutoDialog.SUBSCRIPTION -> subscriptionNoticeVm.current != null
            AutoDialog.PRTO -> prtoNoticeVm.pending != null
            AutoDialog.DOCUMENTS -> documentNoticeVm.dialog != null
        }
    }.takeUnless { locked }
    when (autoDialog) {
        AutoDialog.UPDATE -> updatePrompt?.let { version ->
            AppDialog(
                title = if (updatePromptRequired) "Необходимо обновить приложение" else "Доступна новая версия",
                message = listOfNotNull("Версия ${version.versionName}", version.notes?.takeIf { it.isNotBlank() }).joinToString("\n\n"),
                confirmText = "Обновить",
                onConfirm = { authVm.startUpdate(version, updatePromptRequired) },
                onDismiss = if (updatePromptRequired) authVm::dismissUpdatePrompt else authVm::skipUpdate,
                dismissText = "Пропустить",
                icon = MainScreenComposables.systemUpdateIcon,
                singleButton = updatePromptRequired,
            )
        }
        AutoDialog.SUBSCRIPTION -> subscriptionNoticeVm.current?.let { notice ->
            AppDialog(
                title = notice.title,
                message = notice.message,
                confirmText = "Кошелёк",
                onConfirm = { subscriptionNoticeVm.dismiss(); selectedTab.value = MainTab.WALLET },
                onDismiss = subscriptionNoticeVm::dismiss,
                dismissText = "Позже",
            )
        }
        AutoDialog.PRTO -> AppDialog(
            title = "Укажите окно ПРТО и место стоянки",
            message = "Без окна ПРТО и места стоянки путевой лист на эту машину не выдаётся.",
            confirmText = "Указать",
            onConfirm = { prtoNoticeVm.dismiss(); openSection("prto") },
            onDismiss = prtoNoticeVm::dismiss,
            dismissText = "Позже",
        )
        AutoDialog.DOCUMENTS -> documentNoticeVm.dialog?.let { dialog ->
            AppDialog(
                title = dialog.message.title,
                message = dialog.message.body,
                confirmText = "Открыть профиль",
                onConfirm = { documentNoticeVm.dismiss(); openSection(dialog.section) },
                onDismiss = documentNoticeVm::dismiss,
                dismissText = "Закрыть",
            )
        }
        null -> Unit
    }
}
