/*
 * Keeps a server-sent event stream open in a loop and exposes its state and domain events as
 * flows. run fetches a ticket and passes it to awaitStream. awaitStream opens the stream through
 * OkHttp and suspends until the listener reports closure or failure, and its result decides
 * whether the delay resets. Listener callbacks write connected and emit events from OkHttp threads
 * while run waits. run must be called in a coroutine, and cancelling that coroutine stops the
 * stream.
 */
package ru.torreza.blackgroup.greeenway.core.realtime

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import ru.torreza.blackgroup.greeenway.BuildConfig
import ru.torreza.blackgroup.greeenway.data.remote.dto.RealtimeEvent
import ru.torreza.blackgroup.greeenway.data.repository.AuthRepository

/**
 * Держит долгоживущий SSE-канал `/m/v1/realtime/stream` и раздаёт серверные сигналы
 * (`ping` и доменные события).
 *
 * Каждое подключение и переподключение берёт свежий тикет.
 * На обрыве — exponential backoff 1с→30с со сбросом после полезной сессии
 * (получен сигнал или сессия длилась ≥30с). Сам не стартует: работает, пока выполняется [run].
 */
@Singleton
class RealtimeClient @Inject constructor(
    private val repository: AuthRepository,
    @Named("sse") private val client: OkHttpClient,
    private val json: Json,
) {
    /**
     * True from onOpen until the stream ends or run exits; subscribers see only the latest value.
     */
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    /**
     * No replay, so subscribers get only events emitted after they subscribe; tryEmit never
     * suspends and drops an event when all 64 buffer slots are full for a slow subscriber.
     */
    private val _events = MutableSharedFlow<RealtimeEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<RealtimeEvent> = _events

    suspend fun run() {
        var backoffMs = BASE_BACKOFF_MS
        try {
            while (coroutineContext.isActive) {
                // A thrown error and a blank ticket are handled the same way: wait the current
                // delay, double it, and retry.
                val ticket = runCatching { repository.fetchRealtimeTicket().ticket }.getOrNull()
                if (ticket.isNullOrBlank()) {
                    delay(backoffMs)
                    backoffMs = nextBackoff(backoffMs)
                    continue
                }
                // Suspends until the stream closes or fails; true means a ping arrived or the
                // session stayed open for at least 30 s.
                val usefulSession = awaitStream(ticket)
                if (usefulSession) {
                    backoffMs = BASE_BACKOFF_MS // полезная сессия — backoff сбрасывается
                }
                // Skips the wait when the coroutine was cancelled while the stream was open.
                if (!coroutineContext.isActive) break
                delay(backoffMs)
                backoffMs = nextBackoff(backoffMs)
            }
        } finally {
            // Runs on cancellation as well, so observers never keep a stale true after run stops.
            _connected.value = false
        }
    }

    /**
     * Per-connection state lives in atomics because OkHttp invokes the listener on its own
     * threads.
     */
    private suspend fun awaitStream(ticket: String): Boolean = suspendCancellableCoroutine { cont ->
        val openedAt = AtomicLong(0L)
        val received = AtomicBoolean(false)
        val url = (BuildConfig.API_BASE_URL.trimEnd('/') + STREAM_PATH).toHttpUrl()
            .newBuilder()
            .addQueryParameter("ticket", ticket)
            .build()
        val request = Request.Builder()
            .url(url)
            .header("Accept", "text/event-stream")
            .build()
        val source: EventSource = EventSources.createFactory(client)
            .newEventSource(
                request,
                object : EventSourceListener() {
                    override fun onOpen(eventSource: EventSource, response: Response) {
                        openedAt.set(System.currentTimeMillis())
                        _connected.value = true
                    }

                    override fun onEvent(
                        eventSource: EventSource,
                        id: String?,
                        type: String?,
                        data: String,
                    ) {
                        // Only a ping marks the session useful; domain events are forwarded, a
                        // ticket-expired message cancels the source, and other exceptions and
                        // unparsed data are ignored.
                        when (val parsed = parseRealtimeEvent(type, data, json)) {
                            is RealtimeSignal -> if (parsed == RealtimeSignal.Ping) received.set(true)
                            is RealtimeException.TicketExpired ->
                                eventSource.cancel() // штатный обрыв — переподключение новым тикетом
                            is RealtimeEvent.DomainEvent -> _events.tryEmit(parsed.event)
                            is RealtimeException.CapacityExceeded,
                            is RealtimeException.DeadlineReached,
                            is RealtimeException.Unknown,
                            null,
                            -> Unit
                        }
                    }

                    override fun onFailure(
                        eventSource: EventSource,
                        t: Throwable?,
                        response: Response?,
                    ) {
                        finishAwaitStream(cont, openedAt, received)
                    }

                    override fun onClosed(eventSource: EventSource) {
                        finishAwaitStream(cont, openedAt, received)
                    }
                },
            )
        // Cancelling run closes the HTTP stream; any callback that follows finds the continuation
        // inactive and does nothing.
        cont.invokeOnCancellation { source.cancel() }
    }

    private fun finishAwaitStream(
        cont: CancellableContinuation<Boolean>,
        openedAt: AtomicLong,
        received: AtomicBoolean,
    ) {
        _connected.value = false
        // Guards against a second resume, since failure, close and cancellation can each lead
        // here.
        if (!cont.isActive) return
        val openStart = openedAt.get()
        // A stream that never opened counts as 0 ms. For example, opened at 10 000 and closed at
        // 55 000 gives 45 000 ms, which is ≥ 30 000 and resets the delay.
        val openMs = if (openStart != 0L) System.currentTimeMillis() - openStart else 0L
        cont.resume(received.get() || openMs >= MIN_USEFUL_SESSION_MS)
    }

    /**
     * Doubling capped at 30 s: 1, 2, 4, 8, 16, then 30 s instead of 32.
     */
    private fun nextBackoff(current: Long): Long = (current * 2).coerceAtMost(MAX_BACKOFF_MS)

    private companion object {
        const val BASE_BACKOFF_MS = 1_000L
        const val MAX_BACKOFF_MS = 30_000L
        const val MIN_USEFUL_SESSION_MS = 30_000L
        const val PING = "ping"
        const val STREAM_PATH = "/m/v1/realtime/stream"
    }
}
