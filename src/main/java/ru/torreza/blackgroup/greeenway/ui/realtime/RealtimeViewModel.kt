package ru.torreza.blackgroup.greeenway.ui.realtime

import androidx.compose.runtime.State
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import ru.torreza.blackgroup.greeenway.core.realtime.RealtimeClient
import ru.torreza.blackgroup.greeenway.data.remote.dto.RealtimeEvent
import ru.torreza.blackgroup.greeenway.ui.auth.AuthUiState
import ru.torreza.blackgroup.greeenway.ui.observeMainScreen

/** Канал сервер→клиент для экранов: события, состояние подключения. */
@HiltViewModel
class RealtimeViewModel @Inject constructor(
    private val client: RealtimeClient,
) : ViewModel() {
    val events: SharedFlow<RealtimeEvent> = client.events

    val connected: StateFlow<Boolean> = client.connected

    /** Держит канал открытым, пока вызов не отменят. */
    suspend fun connect() = client.run()

    /** Канал открыт, пока показан главный экран. */
    suspend fun watchRealtime(state: State<AuthUiState>) = observeMainScreen(state, this)
}
