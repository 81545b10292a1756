package ru.torreza.blackgroup.greeenway.ui.main.prto

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.torreza.blackgroup.greeenway.core.logging.AppLog
import ru.torreza.blackgroup.greeenway.core.prto.describeIsoMoment
import ru.torreza.blackgroup.greeenway.core.prto.formatHm
import ru.torreza.blackgroup.greeenway.core.prto.parseHm
import ru.torreza.blackgroup.greeenway.core.prto.windowLengthValid
import ru.torreza.blackgroup.greeenway.data.remote.ApiException
import ru.torreza.blackgroup.greeenway.data.remote.NetworkException
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoAddressDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoTimeRangeDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoWindowDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoWindowRequest
import ru.torreza.blackgroup.greeenway.data.repository.AddressRepository
import ru.torreza.blackgroup.greeenway.data.repository.AuthRepository

// Последнее назначенное окно: сначала «на рассмотрении», без него — рабочее.
fun PrtoWindowDto.lastWindow(): PrtoTimeRangeDto? =
    pendingWindow?.let { PrtoTimeRangeDto(it.start, it.end) } ?: window

// Аналогично [lastWindow] — берём последний назначенный адрес.
fun PrtoWindowDto.lastAddress(): PrtoAddressDto? =
    pendingAddress?.let { PrtoAddressDto(it.text, it.latitude, it.longitude) } ?: address

/**
 * ViewModel экрана «Окно ПРТО». Держит локальные поля начала/конца окна и строку
 * адреса старта, а также дебаунс-подсказки адреса. Изменения относительно
 * сохранённой настройки собирает в [PrtoChanges].
 */
@HiltViewModel
class PrtoWindowViewModel @Inject constructor(
    private val repository: AuthRepository,
    private val addresses: AddressRepository,
) : ViewModel() {

    var start by mutableStateOf<Int?>(null)
        private set
    var end by mutableStateOf<Int?>(null)
        private set
    var addressText by mutableStateOf("")
        private set
    var suggestions by mutableStateOf<List<PrtoAddressDto>>(emptyList())
        private set

    /** Доступны ли подсказки адреса (false — подсказок нет). */
    var suggestionsAvailable by mutableStateOf(true)
        private set
    var saving by mutableStateOf(false)
        private set
    var saved by mutableStateOf<PrtoWindowDto?>(null)
        private set

    /** Координаты выбранного адреса; null — адрес введён вручную. */
    private var addressCoords: Pair<Double?, Double?>? = null
    private var boundTo: PrtoWindowDto? = null
    private var suggestJob: Job? = null

    /** Заполнить поля из [dto]; повторная привязка к тому же [dto] ничего не меняет. */
    fun bind(dto: PrtoWindowDto) {
        // Repeated calls with an equal dto keep the user's unsaved edits in start, end and the
        // address field.
        if (dto == boundTo) return
        boundTo = dto
        val win = dto.lastWindow()
        start = parseHm(win?.start)
        end = parseHm(win?.end)
        val address = dto.lastAddress()
        addressText = address?.text ?: ""
        addressCoords = address?.let { it.latitude to it.longitude }
        suggestions = emptyList()
    }

    fun setStart(minutes: Int) { start = minutes }
    fun setEnd(minutes: Int) { end = minutes }

    /** Ввод в поле адреса: запускает подсказки с дебаунсом и снимает привязку
     *  к ранее выбранным координатам. */
    fun onAddressInput(text: String) {
        // The stored text is capped at MAX_ADDRESS characters, and requests send at most MAX_QUERY
        // of the trimmed text.
        addressText = text.take(MAX_ADDRESS)
        // Typed text no longer matches the picked point, so its coordinates are dropped and
        // changes() sends the address without a point.
        addressCoords = null
        // Each keystroke cancels the pending request, so only input left unchanged for
        // SUGGEST_DEBOUNCE_MS reaches the repository or server.
        suggestJob?.cancel()
        val query = addressText.trim()
        // Trimmed queries shorter than MIN_QUERY (e.g. "ул") clear the list without a request; the
        // earlier job is already cancelled.
        if (query.length < MIN_QUERY) {
            suggestions = emptyList()
            return
        }
        suggestJob = viewModelScope.launch {
            delay(SUGGEST_DEBOUNCE_MS)
            if (addresses.available) {
                // Подсказки из репозитория адресов (приоритет).
                val list = addresses.suggest(query.take(MAX_QUERY))
                // A null list from the address repository marks suggestions as unavailable, and an
                // empty list is shown.
                suggestionsAvailable = list != null
                suggestions = list.orEmpty()
            } else {
                // Иначе — подсказки с сервера.
                try {
                    // On ApiException or NetworkException, suggestionsAvailable keeps its previous
                    // value and only the list is cleared.
                    val resp = repository.suggestPrtoAddresses(query.take(MAX_QUERY))
                    suggestionsAvailable = resp.available
                    suggestions = resp.suggestions
                } catch (_: ApiException) {
                    // Ошибка подсказок — просто остаёмся без них.
                    suggestions = emptyList()
                } catch (_: NetworkException) {
                    suggestions = emptyList()
                }
            }
        }
    }

    /** Пользователь выбрал подсказку: фиксируем текст и её координаты. */
    fun pickSuggestion(s: PrtoAddressDto) {
        suggestJob?.cancel()
        addressText = s.text
        addressCoords = s.latitude to s.longitude
        suggestions = emptyList()
    }

    /**
     * Адрес выбран на карте, вместе с координатами точки. Как и тап по подсказке,
     * отменяет отложенный поиск подсказок, чтобы он не перезаписал выбранное.
     */
    fun setAddressFromMap(address: PrtoAddressDto) {
        suggestJob?.cancel()
        addressText = address.text.take(MAX_ADDRESS)
        addressCoords = address.latitude to address.longitude
        suggestions = emptyList()
    }

    /** Точка адреса, если известны обе координаты; иначе null. */
    fun getAddressPoint(): Pair<Double, Double>? {
        // Null when no address coordinates are stored, for example after manual typing.
        val (lat, lng) = addressCoords?.let { it.first to it.second } ?: return null
        return if (lat != null && lng != null) lat to lng else null
    }

    /** Свернуть панель подсказок. Отменяет отложенный поиск подсказок, чтобы он
     *  не вернул список обратно. */
    fun dismissSuggestions() {
        suggestJob?.cancel()
        suggestions = emptyList()
    }

    /** Собрать изменения против сохранённой настройки [dto]. */
    fun changes(dto: PrtoWindowDto): PrtoChanges {
        val s = start
        val e = end
        // The time range is built only when both ends are set, otherwise no window is sent.
        val timeRange = if (s != null && e != null) {
            PrtoTimeRangeDto(formatHm(s), formatHm(e))
        } else null

        val saved = dto.lastWindow()
        // Example: saved 08:00–20:00 with fields at 480 and 1200 minutes gives windowChanged
        // false, assuming formatHm produces the same strings.
        val windowChanged = timeRange != null &&
            (saved == null || timeRange.start != saved.start || timeRange.end != saved.end)
        // Адрес меняется, только если текст не пуст и отличается от сохранённого.
        val addrText = addressText.trim()
        val savedAddress = dto.lastAddress()
        val addressChanged = addrText.isNotEmpty() && addrText != savedAddress?.text
        // Координаты передаются только парой: если одной нет, не передаётся ни одна.
        val lat = addressCoords?.first
        val lng = addressCoords?.second
        val address: PrtoAddressDto? = if (addressChanged) {
            PrtoAddressDto(
                text = addrText,
                latitude = if (lng != null) lat else null,
                longitude = if (lat != null) lng else null,
            )
        } else null

        return PrtoChanges(
            window = if (windowChanged) timeRange else null,
            address = address,
            windowIsFirst = saved == null,
            addressIsFirst = savedAddress == null,
        )
    }

    /** Длина окна в пределах [PrtoWindowDto.limits]; пока время не задано — true. */
    fun windowValid(dto: PrtoWindowDto): Boolean {
        val s = start
        val e = end
        // Unset time counts as valid, so an incomplete window shows no length error; changes()
        // omits it anyway.
        if (s == null || e == null) return true
        return windowLengthValid(s, e, dto.limits)
    }

    /**
     * Сохранить [changes].
     * [onSaved] — при успехе, с обновлённой настройкой (поля при этом заново
     * привязываются к ней); [onError] — при отказе, с текстом для подсказки.
     */
    fun save(
        changes: PrtoChanges,
        onSaved: (PrtoWindowDto) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Skipped while a save is running or when there is nothing to send.
        if (saving || changes.isEmpty) return
        AppLog.data(
            "окно ПРТО: сохранение" +
                (if (changes.window != null) " окна" else "") +
                (if (changes.address != null) " адреса" else "")
        )
        viewModelScope.launch {
            saving = true
            try {
                val updated = repository.savePrtoWindow(
                    PrtoWindowRequest(
                        window = changes.window,
                        address = changes.address,
                    ),
                )
                saved = updated
                // Перепривязать поля к свежей настройке, затем сообщить наверх.
                boundTo = null
                // Fields are refilled before onSaved runs, so the callback sees the updated state.
                bind(updated)
                onSaved(updated)
            } catch (e: ApiException) {
                onError(errorText(e))
            } catch (e: NetworkException) {
                onError("Нет соединения. Проверьте интернет и попробуйте снова.")
            } finally {
                // Cleared on both success and failure, so the screen can retry after an error.
                saving = false
            }
        }
    }

    /** Сбросить [saved]. */
    fun clearSaved() { saved = null }

    /**
     * Known statuses get a specific message; any other status, or missing details, falls back to
     * e.userMessage.
     */
    private fun errorText(e: ApiException): String = when (e.status) {
        "prto-window-disabled" ->
            "Окна ПРТО у вашего парка сейчас не используются."
        "prto-window-invalid-length" -> {
            val min = e.minHours
            val max = e.maxHours
            // The range text is used only when both bounds came with the error.
            if (min != null && max != null) {
                "Окно должно длиться от $min до $max часов."
            } else {
                e.userMessage
            }
        }
        "prto-window-change-limit" -> {
            // If allowedAt cannot be described, the server's own message is shown.
            describeIsoMoment(e.allowedAt)
                ?.let { "Окно уже меняли. Изменить его снова можно $it." }
                ?: e.userMessage
        }
        "prto-address-change-limit" -> {
            describeIsoMoment(e.allowedAt)
                ?.let { "Адрес уже меняли. Изменить его снова можно $it." }
                ?: e.userMessage
        }
        else -> e.userMessage
    }

    private companion object {
        /** Пауза перед запросом подсказок после ввода, мс. */
        const val SUGGEST_DEBOUNCE_MS = 400L

        /** Минимальная длина запроса подсказок, символов. */
        const val MIN_QUERY = 3

        /** Максимальная длина запроса подсказок, символов. */
        const val MAX_QUERY = 200

        /** Максимальная длина адреса, символов. */
        const val MAX_ADDRESS = 500
    }
}
