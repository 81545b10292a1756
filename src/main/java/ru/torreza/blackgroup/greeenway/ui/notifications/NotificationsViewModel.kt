package ru.torreza.blackgroup.greeenway.ui.notifications

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.torreza.blackgroup.greeenway.core.logging.AppLog
import ru.torreza.blackgroup.greeenway.core.settings.SettingToggle
import ru.torreza.blackgroup.greeenway.core.settings.SettingsStore
import ru.torreza.blackgroup.greeenway.data.remote.ApiException
import ru.torreza.blackgroup.greeenway.data.remote.NetworkException
import ru.torreza.blackgroup.greeenway.data.remote.dto.NotificationDto
import ru.torreza.blackgroup.greeenway.data.repository.AuthRepository

/** Баннер сверху: уведомление с сервера ([id]) или локальное (id = null). */
data class NotificationBanner(
    val id: String?,
    val type: String,
    val title: String,
    val body: String,
    val createdAt: String? = null,
)

/**
 * Лента уведомлений и баннеры о новых. Первая загрузка после входа запоминает, что уже было; баннером
 * приходят только новые непрочитанные и не тихие уведомления, по одному. Показанный баннер отмечает
 * уведомление прочитанным.
 */
@HiltViewModel
class NotificationsViewModel @Inject constructor(
    private val repository: AuthRepository,
    private val settings: SettingsStore,
) : ViewModel() {

    var items by mutableStateOf<List<NotificationDto>>(emptyList())
        private set

    var loading by mutableStateOf(false)
        private set

    var loadError by mutableStateOf<String?>(null)
        private set

    /** Страниц больше нет. */
    var endReached by mutableStateOf(false)
        private set

    val unreadCount: Int get() = items.count { !it.read }

    /** Баннер на экране; следующие ждут в очереди. */
    var banner by mutableStateOf<NotificationBanner?>(null)
        private set

    private val queue = ArrayDeque<NotificationBanner>()
    private val known = mutableSetOf<String>()
    private var baselined = false
    private var fetchJob: Job? = null

    private val tabRequestFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    private val sectionRequestFlow = MutableSharedFlow<String>(extraBufferCapacity = 1)

    /** Просьба открыть ленту уведомлений (вкладка «Профиль»). */
    val tabRequests: Flow<Unit> = tabRequestFlow

    /** Просьба открыть раздел профиля (например, документы машины). */
    val sectionRequests: Flow<String> = sectionRequestFlow

    /** Загрузка первой страницы (при каждом входе на главный экран). */
    fun load() = fetch(showLoading = true)

    /** Тихая проверка новых (событие канала, переподключение, резервный опрос). */
    fun poll() = fetch(showLoading = false)

    private fun fetch(showLoading: Boolean) {
        if (fetchJob?.isActive == true) return
        fetchJob = viewModelScope.launch {
            if (items.isEmpty()) repository.cachedNotifications()?.let { items = it }
            if (showLoading) loading = true
            try {
                val page = repository.fetchNotifications(limit = PAGE_SIZE, offset = 0).items
                val fresh = if (baselined) page.filter { it.id !in known } else emptyList()
                baselined = true
                known += page.map { it.id }
                items = page
                endReached = page.size < PAGE_SIZE
                loadError = null
                // Старые — первыми, чтобы баннеры шли по порядку появления.
                fresh.filter { !it.read && !it.silent }.asReversed().forEach {
                    enqueue(NotificationBanner(it.id, it.type, it.title, it.body, it.createdAt))
                }
            } catch (e: ApiException) {
                if (showLoading) loadError = e.userMessage
            } catch (e: NetworkException) {
                if (showLoading) loadError = "Нет соединения. Проверьте интернет и попробуйте снова."
            } finally {
                loading = false
            }
        }
    }

    /** Следующая страница ленты. */
    fun loadMore() {
        if (endReached || fetchJob?.isActive == true) return
        fetchJob = viewModelScope.launch {
            try {
                val page = repository.fetchNotifications(limit = PAGE_SIZE, offset = items.size).items
                known += page.map { it.id }
                items = items + page.filter { n -> items.none { it.id == n.id } }
                endReached = page.size < PAGE_SIZE
            } catch (e: ApiException) {
                loadError = e.userMessage
            } catch (e: NetworkException) {
                loadError = "Нет соединения. Проверьте интернет и попробуйте снова."
            }
        }
    }

    /** Отметить прочитанными [ids]; null — все непрочитанные. */
    fun markRead(ids: List<String>? = null) {
        val target = ids?.toSet()
        items = items.map { if (!it.read && (target == null || it.id in target)) it.copy(read = true) else it }
        viewModelScope.launch {
            runCatching { repository.markNotificationsRead(ids) }
                .onFailure { AppLog.warn("DATA", "уведомления: не отмечены прочитанными (${it.message})") }
        }
    }

    /** Локальный баннер (ответ поддержки, срок документа). */
    fun emitLocalBanner(type: String, title: String, body: String) {
        viewModelScope.launch { enqueue(NotificationBanner(null, type, title, body)) }
    }

    private suspend fun enqueue(item: NotificationBanner) {
        if (!bannerAllowed(item, settings.toggles.first())) return
        if (banner == null) show(item) else queue.addLast(item)
    }

    private fun show(item: NotificationBanner?) {
        banner = item
        item?.id?.let { markRead(listOf(it)) }
    }

    /** Убрать баннер; следом показывается следующий из очереди. */
    fun dismissBanner() = show(queue.removeFirstOrNull())

    /** Нажатие на баннер: срок документа ведёт в раздел профиля, поддержка — в обращения, прочее — в ленту. */
    fun openBanner(item: NotificationBanner) {
        dismissBanner()
        when {
            documentBannerSection(item.type) != null -> sectionRequestFlow.tryEmit(documentBannerSection(item.type)!!)
            item.type.startsWith("support") -> sectionRequestFlow.tryEmit("support")
            else -> tabRequestFlow.tryEmit(Unit)
        }
    }

    /** Забыть ленту прошлой сессии. */
    fun reset() {
        fetchJob?.cancel()
        items = emptyList()
        known.clear()
        baselined = false
        queue.clear()
        banner = null
        loading = false
        loadError = null
        endReached = false
    }

    private companion object {
        const val PAGE_SIZE = 50
    }
}

/**
 * Тумблеры уведомлений: уведомления сервера — «Системные» (итоги верификации и ДМО/ДТО — отдельными
 * тумблерами), сроки документов — «Пользовательские»; ответы поддержки показываются всегда.
 */
internal fun bannerAllowed(item: NotificationBanner, toggles: Map<SettingToggle, Boolean>): Boolean {
    fun on(toggle: SettingToggle) = toggles[toggle] ?: toggle.default
    val type = item.type
    return when {
        documentBannerSection(type) != null -> on(SettingToggle.NOTIF_USER) && on(SettingToggle.NOTIF_USER_DOCUMENTS)
        item.id == null -> true
        !on(SettingToggle.NOTIF_SYSTEM) -> false
        type.startsWith("verification_") -> on(SettingToggle.NOTIF_SYS_VERIFICATION)
        type.startsWith("med_exam_") || type.startsWith("tech_exam_") || type == "waybill_exams_failed" ->
            on(SettingToggle.NOTIF_SYS_INSPECTION)
        else -> true
    }
}
