/*
 * Holds the settings screen's state: the toggle map from SettingsStore as a StateFlow, and storage
 * figures. refreshStorage and clearEplCache both end in measure, which reads volume totals through
 * StatFs, EPL cache sizes from EplStore and the log size from AppLog, and returns a StorageInfo
 * with loading = false. The clearing flag keeps clears from overlapping.
 */
package ru.torreza.blackgroup.greeenway.ui.main.settings

import android.content.Context
import android.os.StatFs
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.torreza.blackgroup.greeenway.core.epl.EplStore
import ru.torreza.blackgroup.greeenway.core.logging.AppLog
import ru.torreza.blackgroup.greeenway.core.settings.SettingToggle
import ru.torreza.blackgroup.greeenway.core.settings.SettingsStore
import ru.torreza.blackgroup.greeenway.core.storage.formatBytes

/** Память устройства: занято/всего, байт, и доля занятого 0..1. */
data class DeviceStorage(val usedFraction: Float = 0f, val usedBytes: Long = 0, val totalBytes: Long = 0)

/** Раздел «Хранилище»: память устройства, скачанные ЭПЛ, журнал и сколько освободит очистка. */
data class StorageInfo(
    val loading: Boolean = true,
    val device: DeviceStorage = DeviceStorage(),
    val eplCacheBytes: Long = 0,
    val logsBytes: Long = 0,
    val clearableBytes: Long = 0,
)

/** Настройки: тумблеры поверх [SettingsStore] и хранилище. */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val store: SettingsStore,
    private val eplStore: EplStore,
) : ViewModel() {

    /** Все тумблеры; до первого чтения DataStore — значения по умолчанию. */
    val toggles: StateFlow<Map<SettingToggle, Boolean>> =
        store.toggles.stateIn(viewModelScope, SharingStarted.Eagerly, SettingToggle.defaults())

    /**
     * Starts with loading = true and zero sizes until the first measure finishes.
     */
    var storage by mutableStateOf(StorageInfo())
        private set

    /** Идёт очистка скачанных ЭПЛ. */
    var clearing by mutableStateOf(false)
        private set

    fun set(toggle: SettingToggle, value: Boolean) {
        // The write is asynchronous; toggles reflects it once the store emits the new map.
        viewModelScope.launch { store.set(toggle, value) }
    }

    /** Пересчитывает размеры; [activeWaybillId] — чей документ очистка оставит. */
    fun refreshStorage(activeWaybillId: String?) {
        // Each call launches its own measurement, so overlapping calls finish in any order and the
        // last one to finish wins.
        viewModelScope.launch { storage = measure(activeWaybillId) }
    }

    /** Удаляет скачанные ЭПЛ, кроме документа действующего путевого листа. */
    fun clearEplCache(activeWaybillId: String?) {
        // Taps while a clear is running are ignored; finally resets the flag even if clearExcept
        // throws.
        if (clearing) return
        clearing = true
        viewModelScope.launch {
            try {
                eplStore.clearExcept(activeWaybillId)
                // The logged size is clearableBytes from before the clear, that is, the amount
                // expected to be freed, because storage is re-measured only on the next line.
                AppLog.ui("настройки: очищены скачанные ЭПЛ (${formatBytes(storage.clearableBytes)})")
                storage = measure(activeWaybillId)
            } finally {
                clearing = false
            }
        }
    }

    private suspend fun measure(activeWaybillId: String?): StorageInfo {
        val device = withContext(Dispatchers.IO) {
            runCatching {
                // StatFs on the app's files directory reports totals for the whole volume that
                // holds it.
                val fs = StatFs(context.filesDir.path)
                // For example, 64 GB total and 16 GB available give 48 GB used and a fraction of
                // 0.75; a zero total yields 0 instead of dividing by zero.
                val used = fs.totalBytes - fs.availableBytes
                DeviceStorage(if (fs.totalBytes > 0) used.toFloat() / fs.totalBytes else 0f, used, fs.totalBytes)
            }.getOrDefault(DeviceStorage())
        }
        return StorageInfo(
            loading = false,
            device = device,
            eplCacheBytes = eplStore.cacheBytes(),
            logsBytes = withContext(Dispatchers.IO) { AppLog.installed?.sizeBytes() ?: 0L },
            clearableBytes = eplStore.clearableBytes(activeWaybillId),
        )
    }
}
