/*
 * Wraps a remote address API for text suggestions and reverse geocoding, and both depend on a key
 * being present in AppSecrets. suggest goes through the shared call helper, which turns a missing
 * key or any thrown exception into null. reverse reports the same cases as a Result failure
 * instead. Both paths rethrow cancellation so coroutine cancellation still propagates.
 */
package ru.torreza.blackgroup.greeenway.data.repository

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import ru.torreza.blackgroup.greeenway.core.logging.AppLog
import ru.torreza.blackgroup.greeenway.core.secrets.AppSecrets
import ru.torreza.blackgroup.greeenway.data.remote.dadata.DadataApi
import ru.torreza.blackgroup.greeenway.data.remote.dadata.DadataGeolocateRequest
import ru.torreza.blackgroup.greeenway.data.remote.dadata.DadataSuggestRequest
import ru.torreza.blackgroup.greeenway.data.remote.dadata.DadataSuggestion
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoAddressDto

/**
 * Подсказки адресов (Dadata).
 * При отсутствии ключа/ошибке [suggest] возвращает null, [reverse] — ошибку.
 */
@Singleton
class AddressRepository @Inject constructor(
    private val api: DadataApi,
) {
    /**
     * A getter, so the key is checked on every use rather than captured at construction.
     */
    val available: Boolean get() = AppSecrets.dadataKey != null

    /** Подсказки адресов по тексту. */
    suspend fun suggest(query: String): List<PrtoAddressDto>? = call("suggest") {
        // Coordinates come from each suggestion's own data, so a suggestion without them still
        // yields its text with null latitude and longitude.
        api.suggestAddress(DadataSuggestRequest(query = query)).suggestions.map { it.toAddress() }
    }

    /** Обратный геокод — ближайший адрес к точке. Возвращает адрес (или null, если не нашёлся)
     *  либо ошибку (нет ключа/геокодер недоступен). */
    suspend fun reverse(latitude: Double, longitude: Double): Result<PrtoAddressDto?> {
        if (!available) return Result.failure(IllegalStateException("no key"))
        return try {
            // Узкий радиус (100 м), при пустом — широкий (500 м).
            val s = api.geolocateAddress(DadataGeolocateRequest(latitude, longitude, radiusMeters = 100))
                .suggestions.firstOrNull()
                ?: api.geolocateAddress(DadataGeolocateRequest(latitude, longitude, radiusMeters = 500))
                    .suggestions.firstOrNull()
            // The address carries the requested point's coordinates, not the match's; success
            // holding null means both radii returned nothing.
            Result.success(s?.let { PrtoAddressDto(text = it.value, latitude = latitude, longitude = longitude) })
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            AppLog.warn(TAG, "geolocate: ${e.javaClass.simpleName}")
            Result.failure(e)
        }
    }

    /**
     * Returns null both when no key is available and when block throws, logging only the exception
     * class name.
     */
    private suspend fun <T> call(what: String, block: suspend () -> T): T? {
        if (!available) return null
        return try {
            block()
        } catch (e: Exception) {
            // Rethrown so cancellation is not swallowed and reported as an ordinary failure.
            if (e is CancellationException) throw e
            AppLog.warn(TAG, "$what: ${e.javaClass.simpleName}")
            null
        }
    }

    /**
     * Unparsable or missing coordinate strings become null instead of throwing, e.g. "55.75" gives
     * 55.75 but "abc" gives null.
     */
    private fun DadataSuggestion.toAddress(): PrtoAddressDto =
        PrtoAddressDto(
            text = value,
            latitude = data?.geoLat?.toDoubleOrNull(),
            longitude = data?.geoLon?.toDoubleOrNull(),
        )

    private companion object { const val TAG = "Address" }
}
