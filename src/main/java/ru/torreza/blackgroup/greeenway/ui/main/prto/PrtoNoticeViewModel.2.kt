package ru.torreza.blackgroup.greeenway.ui.main.prto

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

// Хранилище отметок о показе; повреждённый файл заменяется пустыми настройками.
private val Context.prtoNoticeDataStore by preferencesDataStore(
    name = "prto_notice",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() }
)

// Набор уже показанных записей.
private val SHOWN_KEY = stringSetPreferencesKey("shown")
