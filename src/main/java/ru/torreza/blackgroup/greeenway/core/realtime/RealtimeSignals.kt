package ru.torreza.blackgroup.greeenway.core.realtime

import kotlinx.serialization.json.Json
import ru.torreza.blackgroup.greeenway.data.remote.dto.RealtimeEvent

/** Служебный сигнал канала. */
sealed interface RealtimeSignal {
    /** Сервер жив: сессия считается полезной. */
    data object Ping : RealtimeSignal
}

/** Сервер закрывает канал по своей причине. */
sealed interface RealtimeException {
    /** Тикет истёк: переподключиться с новым. */
    data object TicketExpired : RealtimeException

    /** На сервере нет мест для нового канала. */
    data object CapacityExceeded : RealtimeException

    /** Канал отработал отпущенное ему время. */
    data object DeadlineReached : RealtimeException

    /** Служебное событие, которого клиент не знает. */
    data class Unknown(val type: String) : RealtimeException
}

/**
 * Разбирает одно SSE-событие: имя [type] (`event:`; null — обычное `message`) и [data].
 * Результат — [RealtimeSignal], [RealtimeException], [RealtimeEvent.DomainEvent] или null, если
 * событие не разобрать.
 */
fun parseRealtimeEvent(type: String?, data: String, json: Json): Any? = when (type) {
    EVENT_PING -> RealtimeSignal.Ping
    EVENT_TICKET_EXPIRED -> RealtimeException.TicketExpired
    EVENT_CAPACITY_EXCEEDED -> RealtimeException.CapacityExceeded
    EVENT_DEADLINE_REACHED -> RealtimeException.DeadlineReached
    // Доменное событие: JSON RealtimeEvent в data (обычно без `event:`); не разобрать — null.
    else -> runCatching { json.decodeFromString(RealtimeEvent.serializer(), data) }.getOrNull()
        ?.let { RealtimeEvent.DomainEvent(it) }
        ?: type?.takeIf { it.startsWith(ERROR_PREFIX) }?.let { RealtimeException.Unknown(it) }
}

private const val EVENT_PING = "ping"
private const val EVENT_TICKET_EXPIRED = "ticket-expired"
private const val EVENT_CAPACITY_EXCEEDED = "capacity-exceeded"
private const val EVENT_DEADLINE_REACHED = "deadline-reached"
private const val ERROR_PREFIX = "error"
