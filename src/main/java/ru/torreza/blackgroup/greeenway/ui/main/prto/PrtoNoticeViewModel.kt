package ru.torreza.blackgroup.greeenway.ui.main.prto

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse

// Хранилище отметок о показе; повреждённый файл заменяется пустыми настройками.
private val Context.prtoNoticeDataStore by preferencesDataStore(
    name = "prto_notice",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() }
)

// Набор уже показанных записей.
private val SHOWN_KEY = stringSetPreferencesKey("shown")

/**
 * Решает, показывать ли напоминание о настройке ПРТО, и помнит id активных машин,
 * для которых его уже закрыли.
 */
@HiltViewModel
class PrtoNoticeViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
) : ViewModel() {

    /** id активной машины, для которой сейчас показываем баннер; null — баннер не нужен/скрыт. */
    var pending by mutableStateOf<String?>(null)
        private set

    /**
     * Показывает баннер, если у активной машины ПРТО не настроено и баннер для неё ещё не закрывали.
     */
    fun refresh(me: MeResponse) {
        val vehicleId = me.activeVehicle?.id
        // A null prtoWindow or configured counts as set up; the banner is considered only when
        // configured is explicitly false.
        if (vehicleId == null || me.prtoWindow?.configured != false) {
            pending = null
            return
        }
        viewModelScope.launch {
            val shown = runCatching {
                // A failed read falls back to an empty set, so the banner shows rather than stays
                // hidden.
                context.prtoNoticeDataStore.data.first()[SHOWN_KEY] ?: emptySet()
            }.getOrDefault(emptySet())
            pending = if (vehicleId in shown) null else vehicleId
        }
    }

    /** Скрыть баннер и запомнить, что для текущей машины его больше не показывать. */
    fun dismiss() {
        val vehicleId = pending ?: return
        // Hidden before persisting so it goes at once; if the write fails, a later refresh shows
        // it again.
        pending = null
        viewModelScope.launch {
            runCatching {
                // Updating inside edit keeps the read-modify-write atomic, so concurrent
                // dismissals keep each other's ids.
                context.prtoNoticeDataStore.edit { prefs ->
                    prefs[SHOWN_KEY] = (prefs[SHOWN_KEY] ?: emptySet()) + vehicleId
                }
            }
        }
    }

    /** Скрыть баннер и забыть, для каких машин его уже закрывали. */
    fun reset() {
        pending = null
        viewModelScope.launch {
            runCatching {
                context.prtoNoticeDataStore.edit { it.remove(SHOWN_KEY) }
            }
        }
    }
}
