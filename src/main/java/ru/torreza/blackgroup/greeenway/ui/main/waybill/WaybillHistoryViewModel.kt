package ru.torreza.blackgroup.greeenway.ui.main.waybill

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.torreza.blackgroup.greeenway.data.remote.ApiException
import ru.torreza.blackgroup.greeenway.data.remote.NetworkException
import ru.torreza.blackgroup.greeenway.data.remote.dto.WaybillDto
import ru.torreza.blackgroup.greeenway.data.repository.AuthRepository

/** История путевых листов: список с сервера, без сети — из кэша. */
@HiltViewModel
class WaybillHistoryViewModel @Inject constructor(
    private val repository: AuthRepository,
) : ViewModel() {

    var items: List<WaybillDto>? by mutableStateOf(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var error: String? by mutableStateOf(null)
        private set

    /** Список устарел (событие сервера или вход): при следующем показе перечитать. */
    private var stale = true
    private var job: Job? = null

    /** Загрузить список, если он устарел; идущая загрузка начинается заново. */
    fun load() {
        if (!stale) return
        job?.cancel()
        job = viewModelScope.launch {
            loading = true
            try {
                items = repository.fetchWaybills()
                stale = false
                error = null
            } catch (e: ApiException) {
                error = e.userMessage
            } catch (_: NetworkException) {
                items = items ?: repository.cachedWaybills()
                error = "Нет соединения. Проверьте интернет и попробуйте снова."
            } finally {
                loading = false
            }
        }
    }

    /** Данные на сервере изменились: перечитать, если список уже загружался. */
    fun invalidate() {
        stale = true
        if (items != null) load()
    }

    /** Забыть список (выход из аккаунта). */
    fun reset() {
        job?.cancel()
        items = null
        error = null
        loading = false
        stale = true
    }
}
