/*
 * Builds a DeviceDto for this device once and reuses it for later calls. The device id is read
 * from a preferences DataStore, or on first use generated as a random UUID and saved there. get
 * checks the volatile cache without locking, then builds under a mutex so that concurrent first
 * callers share one build.
 */
package ru.torreza.blackgroup.greeenway.core.device

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.torreza.blackgroup.greeenway.data.remote.dto.DeviceDto

// Сведения об устройстве; собираются один раз и кэшируются, device_id хранится в DataStore.
@Singleton
class DeviceInfoProvider @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    @Volatile private var cached: DeviceDto? = null
    private val mutex = Mutex()

    suspend fun get(): DeviceDto {
        cached?.let { return it }
        return mutex.withLock {
            // Checked again inside the lock because another coroutine may have filled the cache
            // while this one waited.
            cached ?: build().also { cached = it }
        }
    }

    private suspend fun build(): DeviceDto {
        val deviceId = ensureDeviceId()
        // trim drops the edge space if MANUFACTURER or MODEL is empty.
        val deviceModel = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}".trim()
        val devicePlatform = "Android ${android.os.Build.VERSION.RELEASE} (API ${android.os.Build.VERSION.SDK_INT})"
        return DeviceDto(
            deviceId = deviceId,
            deviceModel = deviceModel,
            devicePlatform = devicePlatform,
            deviceVersion = "2.1.1-dev (261111)",
        )
    }

    private suspend fun ensureDeviceId(): String {
        val existing = context.deviceDataStore.data.first()[KEY_DEVICE_ID]
        // A stored id is returned unchanged, so the value stays the same across launches.
        if (existing != null) return existing
        val newId = UUID.randomUUID().toString()
        context.deviceDataStore.edit { it[KEY_DEVICE_ID] = newId }
        return newId
    }

    private companion object {
        val KEY_DEVICE_ID = stringPreferencesKey("device_id")
    }
}
