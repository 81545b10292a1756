package ru.torreza.blackgroup.greeenway.core.geo

import java.time.Instant
import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import ru.torreza.blackgroup.greeenway.core.location.LocationFix
import ru.torreza.blackgroup.greeenway.core.location.LocationProvider
import ru.torreza.blackgroup.greeenway.core.logging.AppLog
import ru.torreza.blackgroup.greeenway.data.remote.ApiException
import ru.torreza.blackgroup.greeenway.data.remote.NetworkException
import ru.torreza.blackgroup.greeenway.data.remote.dto.GeoPointDto
import ru.torreza.blackgroup.greeenway.data.repository.AuthRepository

/**
 * Журнал точек геолокации: точку события снимает [capture], она копится в [GeoPointQueue] и
 * отправляется на сервис пачками.
 *
 * Точка всегда несёт событие: нет координат — причина (`noData`), а не молчание. Координаты
 * берутся только из текущего фикса.
 *
 * Ошибки отправки не теряют точки: до подтверждения они остаются в очереди.
 */
@Singleton
class GeoLogger @Inject constructor(
    private val locationProvider: LocationProvider,
    private val queue: GeoPointQueue,
    private val repository: AuthRepository,
) {
    /**
     * Журнал включён. Пока false, [record] молчит.
     */
    @Volatile
    var enabled: Boolean = false
        set(value) {
            if (field != value) AppLog.data("журнал геолокации: ${if (value) "включён" else "выключен"}")
            field = value
        }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later records and
     * retries still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Сериализует отправку очереди. */
    private val sendLock = Mutex()

    /** Отложенный повтор отправки после 429; новый повтор отменяет прежний. */
    private var retryJob: Job? = null

    /**
     * Фиксирует событие: берёт свежий фикс, кладёт точку в очередь и тут же пытается отправить.
     *
     * @param waybillId активная путёвка на момент события.
     * @param capturedAt момент события.
     */
    fun record(event: GeoEvent, waybillId: String? = null, capturedAt: Instant = Instant.now()) {
        // When disabled, the event is dropped outright and never queued, so nothing is sent later
        // once the log is enabled again.
        if (!enabled) return
        scope.launch {
            // If capture throws, this event produces no point at all; the coroutine ends before
            // queueing or logging.
            val point = runCatching { capture(event, waybillId, capturedAt) }.getOrNull() ?: return@launch
            // A failed add is not retried, yet the log line and the flush still run.
            runCatching { queue.add(point) }
            AppLog.data("гео: ${event.code}${point.noData?.let { " ($it)" } ?: ""}")
            flushNow()
        }
    }

    /** Подтолкнуть отправку накопленного. */
    fun flush() {
        scope.launch { flushNow() }
    }

    /** Снять фикс и собрать точку. Без фикса или прав — обоснованный noData, координат нет. */
    private suspend fun capture(event: GeoEvent, waybillId: String?, capturedAt: Instant): GeoPointDto {
        // A fresh id per point; the id alone selects which entries leave the queue after a send.
        val base = GeoPointDto(
            id = UUID.randomUUID().toString(),
            code = event.code,
            capturedAt = capturedAt.toString(),
            waybillId = waybillId,
        )
        if (!locationProvider.hasPermission()) return base.copy(noData = NO_DATA_PERMISSION)
        // Только текущий фикс, не last-known: позиция «когда-то» в точку «сейчас» не годилась бы.
        val fix = locationProvider.currentFix()
        return if (fix != null && fix.usable()) {
            base.copy(
                latitude = fix.latitude,
                longitude = fix.longitude,
                accuracy = fix.accuracy,
                approximate = fix.approximate,
            )
        } else {
            base.copy(noData = NO_DATA_UNAVAILABLE)
        }
    }

    // Фикс с нулевыми координатами или неправдоподобной точностью — не позиция: такой шлём как noData.
    private fun LocationFix.usable(): Boolean {
        val acc = accuracy
        // Usable accuracy is the range (0, 100000] metres; a missing accuracy also makes the fix
        // unusable.
        if (acc == null || acc <= 0.0 || acc > MAX_ACCURACY_M) return false
        // Only exactly (0, 0) is rejected; a single zero coordinate still counts as a position.
        if (latitude == 0.0 && longitude == 0.0) return false
        return true
    }

    /**
     * Отправляет очередь пачками, пока она не опустеет. Подтверждённое — будь то принято или
     * дубль — уходит из очереди; при 429 повтор ждёт Retry-After, при ошибке транспорта точки
     * остаются в очереди. Сериализовано, чтобы две отправки не подхватили одну пачку.
     */
    private suspend fun flushNow(): Unit = sendLock.withLock {
        while (true) {
            // A failing queue read counts as an empty queue and ends the flush.
            val batch = runCatching { queue.all() }.getOrNull().orEmpty().take(BATCH_SIZE)
            if (batch.isEmpty()) return
            // Keys are taken before sending, so points added while the request is in flight stay
            // queued.
            val keys = batch.mapTo(LinkedHashSet()) { it.id }
            try {
                val response = repository.sendGeoPoints(batch)
                AppLog.data(
                    "гео: отправлено ${batch.size} " +
                        "(принято ${response.accepted}, повторов ${response.duplicates})",
                )
                queue.remove(keys)
            } catch (e: ApiException) {
                // Codes other than 400 and 429 end the flush with the points kept and no retry
                // scheduled; they go with the next record or flush.
                when (e.code) {
                    // Сервер отклонил пачку целиком — точки выбрасываем, иначе очередь залипнет.
                    400 -> {
                        AppLog.warn("DATA", "гео: пачка отклонена, точки выброшены")
                        queue.remove(keys)
                    }
                    // Уважаем Retry-After и замолкаем до него.
                    429 -> {
                        scheduleRetry((e.retryAfter ?: DEFAULT_RETRY_S).toLong())
                        return
                    }
                    else -> return
                }
            } catch (e: NetworkException) {
                return // точки остаются в очереди до следующей отправки
            }
        }
    }

    private fun scheduleRetry(seconds: Long) {
        // Only one delayed retry is pending at a time.
        retryJob?.cancel()
        retryJob = scope.launch {
            // Retry-After is clamped to 1..300 s: 600 waits 300 s, 0 waits 1 s, and a missing
            // value waits 30 s.
            delay(seconds.coerceIn(1, MAX_RETRY_S) * 1000)
            flushNow()
        }
    }

    private companion object {
        const val BATCH_SIZE = 50
        const val DEFAULT_RETRY_S = 30
        const val MAX_RETRY_S = 5 * 60L
        const val MAX_ACCURACY_M = 100_000.0
        const val NO_DATA_PERMISSION = "permission-denied"
        const val NO_DATA_UNAVAILABLE = "unavailable"
    }
}
