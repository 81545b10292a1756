package ru.torreza.blackgroup.greeenway.ui.service

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ru.torreza.blackgroup.greeenway.core.logging.AppLog
import ru.torreza.blackgroup.greeenway.data.remote.dto.ServiceMessageDto
import ru.torreza.blackgroup.greeenway.data.repository.AuthRepository

/** Служебные сообщения: показываются по одному, пока водитель не подтвердит прочтение. */
@HiltViewModel
class ServiceMessagesViewModel @Inject constructor(
    private val repository: AuthRepository,
) : ViewModel() {
    /** Очередь неподтверждённых сообщений. */
    var messages by mutableStateOf<List<ServiceMessageDto>>(emptyList())
        private set

    val current: ServiceMessageDto? get() = messages.firstOrNull()

    /** Подтверждённые, но, возможно, ещё не дошедшие до сервера: повторная загрузка их не вернёт. */
    private val acknowledged = mutableSetOf<String>()

    fun refresh() {
        viewModelScope.launch {
            // Без сессии запрос не делаем: сообщения — только вошедшему водителю.
            if (!repository.hasStoredSession()) return@launch
            try {
                messages = repository.fetchServiceMessages().filterNot { it.id in acknowledged }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLog.warn("APP", "служебные сообщения: ${e.javaClass.simpleName}")
            }
        }
    }

    /** Подтверждает текущее сообщение; при сбое оно вернётся со следующей загрузкой. */
    fun acknowledge() {
        val message = current ?: return
        acknowledged += message.id
        messages = messages.drop(1)
        viewModelScope.launch {
            try {
                repository.ackServiceMessage(message.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                acknowledged -= message.id
            }
        }
    }

    fun dismissCurrent() = acknowledge()

    fun reset() {
        messages = emptyList()
        acknowledged.clear()
    }
}
