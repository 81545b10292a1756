/*
 * Keeps captured geo points as one JSON list under a single preferences key. add and remove
 * rewrite that list inside a DataStore edit: they decode it, drop stale points and re-encode it.
 * all applies the same freshness filter but writes nothing, so stale points stay on disk until the
 * next write. A missing or undecodable value reads as an empty list.
 */
package ru.torreza.blackgroup.greeenway.core.geo

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Duration
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import ru.torreza.blackgroup.greeenway.data.remote.dto.GeoPointDto

/**
 * Очередь локально захваченных гео-точек.
 *
 * Хранится в [androidx.datastore.preferences.core.Preferences]; точки старше [MAX_AGE]
 * отбрасываются, в очереди остаются не более [MAX_POINTS] последних точек.
 */
@Singleton
class GeoPointQueue @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val serializer = ListSerializer(GeoPointDto.serializer())

    suspend fun all(now: Instant = Instant.now()): List<GeoPointDto> {
        val raw = context.geoPointsDataStore.data.first()[KEY]
        return decode(raw).filter { point -> point.freshFor(now) }
    }

    suspend fun add(point: GeoPointDto) {
        context.geoPointsDataStore.edit { prefs ->
            val now = Instant.now()
            val current = decode(prefs[KEY]).filter { point -> point.freshFor(now) }
            // Appending before takeLast drops the oldest entries: with 200 fresh points queued,
            // adding one keeps the last 199 plus the new one. The new point itself is not checked
            // for freshness.
            prefs[KEY] = json.encodeToString(serializer, (current + point).takeLast(MAX_POINTS))
        }
    }

    suspend fun remove(ids: Set<String>) {
        // An empty set skips the write entirely.
        if (ids.isEmpty()) return
        context.geoPointsDataStore.edit { prefs ->
            val now = Instant.now()
            val next = decode(prefs[KEY]).filterNot { point -> point.id in ids }.filter { point -> point.freshFor(now) }
            // Removing the key when nothing remains sends later reads down the null branch of
            // decode.
            if (next.isEmpty()) prefs.remove(KEY) else prefs[KEY] = json.encodeToString(serializer, next)
        }
    }

    suspend fun clear() {
        context.geoPointsDataStore.edit { prefs -> prefs.remove(KEY) }
    }

    private fun decode(raw: String?): List<GeoPointDto> =
        if (raw == null) {
            emptyList()
        } else {
            runCatching { json.decodeFromString(serializer, raw) }.getOrDefault(emptyList())
        }

    private fun GeoPointDto.freshFor(now: Instant): Boolean {
        // A capturedAt that is not an ISO-8601 instant counts as stale.
        val captured = runCatching { Instant.parse(capturedAt) }
            .getOrNull()
            ?: return false
        // The comparison is strict, so a point exactly seven days old is dropped. A future capture
        // time gives a negative duration and stays fresh.
        return Duration.between(captured, now) < MAX_AGE
    }

    private companion object {
        val KEY = stringPreferencesKey("queue")
        val MAX_AGE: Duration = Duration.ofDays(7)
        const val MAX_POINTS = 200
    }
}
