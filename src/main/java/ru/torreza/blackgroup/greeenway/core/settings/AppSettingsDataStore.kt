package ru.torreza.blackgroup.greeenway.core.settings

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/** Хранилище настроек приложения ([SettingsStore]). */
internal val Context.appSettingsDataStore by preferencesDataStore(name = "app_settings")
