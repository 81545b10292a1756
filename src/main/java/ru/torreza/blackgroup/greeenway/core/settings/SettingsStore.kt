package ru.torreza.blackgroup.greeenway.core.settings

import android.content.Context
import android.content.SharedPreferences

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Хранилище настроек в Preferences DataStore: тумблеры [SettingToggle], рекорд
 * багажной игры и сохранённые выборы поездки. Тема дополнительно зеркалится
 * в SharedPreferences (см. [cacheLightTheme]/[cachedLightTheme]).
 */
@Singleton
class SettingsStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Keys never saved fall back to the enum default, so the map always holds every toggle.
     */
    val toggles: Flow<Map<SettingToggle, Boolean>> =
        context.appSettingsDataStore.data.map { prefs ->
            SettingToggle.entries.associateWith { prefs[booleanPreferencesKey(it.storageKey)] ?: it.default }
        }

    /** Отдельный поток только темы ([SettingToggle.UI_LIGHT_THEME]). */
    val lightTheme: Flow<Boolean> =
        context.appSettingsDataStore.data.map { prefs ->
            prefs[booleanPreferencesKey(SettingToggle.UI_LIGHT_THEME.storageKey)]
                ?: SettingToggle.UI_LIGHT_THEME.default
        }

    /** Поток тумблера свечения меню ([SettingToggle.UI_MENU_GLOW]). */
    val menuGlow: Flow<Boolean> =
        context.appSettingsDataStore.data.map { prefs ->
            prefs[booleanPreferencesKey(SettingToggle.UI_MENU_GLOW.storageKey)]
                ?: SettingToggle.UI_MENU_GLOW.default
        }

    /** Лучший сохранённый счёт багажной игры (ключ [KEY_LUGGAGE_BEST]). */
    val luggageBestScore: Flow<Int> =
        context.appSettingsDataStore.data.map { prefs -> prefs[KEY_LUGGAGE_BEST] ?: 0 }

    /**
     * Stores the score as given; this method does not compare it with the current best.
     */
    suspend fun saveLuggageScore(score: Int) {
        context.appSettingsDataStore.edit {
            it[KEY_LUGGAGE_BEST] = score
        }
    }

    /**
     * Сохранённый выбор для типа поездки [productType]: транспорт и вид сообщения
     * (любой из них может быть null, если его не запоминали).
     */
    suspend fun savedTripChoice(productType: String): SavedTripChoice? {
        // One snapshot of the store; later changes are not observed.
        val prefs = context.appSettingsDataStore.data.first()
        val transport = prefs[tripKey(productType, "transport")]
        val message = prefs[tripKey(productType, "message")]
        // Null only when both parts are absent; one stored part is enough for a result.
        return if (transport == null && message == null) {
            null
        } else {
            SavedTripChoice(transport, message)
        }
    }

    /**
     * Запоминает выбор для [productType]: транспорт и/или вид сообщения. Значение
     * null удаляет ключ.
     */
    suspend fun saveTripChoice(productType: String, transportKind: String?, messageKind: String?) {
        // Both keys change inside one edit, so readers never see half an update.
        context.appSettingsDataStore.edit { prefs ->
            if (transportKind != null) {
                prefs[tripKey(productType, "transport")] = transportKind
            } else {
                prefs.remove(tripKey(productType, "transport"))
            }
            if (messageKind != null) {
                prefs[tripKey(productType, "message")] = messageKind
            } else {
                prefs.remove(tripKey(productType, "message"))
            }
        }
    }

    /** Полностью забывает сохранённый выбор для [productType]. */
    suspend fun forgetTripChoice(productType: String) {
        context.appSettingsDataStore.edit { prefs ->
            prefs.remove(tripKey(productType, "transport"))
            prefs.remove(tripKey(productType, "message"))
        }
    }

    /**
     * For example, productType "bus" and part "message" give "trip_choice_bus_message".
     */
    private fun tripKey(productType: String, part: String) =
        stringPreferencesKey("trip_choice_${productType}_$part")

    /**
     * The mirror is written only after the DataStore edit returns, so a failed edit leaves it
     * unchanged.
     */
    suspend fun set(toggle: SettingToggle, value: Boolean) {
        context.appSettingsDataStore.edit { it[booleanPreferencesKey(toggle.storageKey)] = value }
        // Тему дублируем в SharedPreferences-зеркало (см. cachedLightTheme).
        if (toggle == SettingToggle.UI_LIGHT_THEME) cacheLightTheme(value)
    }

    // ── Зеркало темы в SharedPreferences: читается синхронно, без DataStore ────

    /** Сохраняет тему в зеркало. */
    fun cacheLightTheme(light: Boolean) = themeMirror.edit().putBoolean(KEY_LIGHT_THEME, light).apply()

    /** Последнее сохранённое значение темы (null — если ещё ничего не сохраняли). */
    fun cachedLightTheme(): Boolean? =
        if (themeMirror.contains(KEY_LIGHT_THEME)) {
            // The default is never used here, because contains() was checked first.
            themeMirror.getBoolean(KEY_LIGHT_THEME, SettingToggle.UI_LIGHT_THEME.default)
        } else {
            null
        }

    /**
     * The file opens on first use, not when the store is constructed.
     */
    private val themeMirror: SharedPreferences by lazy {
        context.getSharedPreferences(MIRROR_NAME, Context.MODE_PRIVATE)
    }

    private companion object {
        @Deprecated("Компромисс холодного старта, не часть SettingsStore — отдельно")
        const val KEY_LIGHT_THEME = "light_theme"
        @Deprecated("Компромисс холодного старта, не часть SettingsStore — отдельно")
        const val MIRROR_NAME = "greenway_ui_boot"

        val KEY_LUGGAGE_BEST = intPreferencesKey("luggage_best_score")
    }
}
