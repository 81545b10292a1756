package ru.torreza.blackgroup.greeenway.core.device

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Хранилище сведений об устройстве (постоянный device_id). */
val Context.deviceDataStore: DataStore<Preferences> by preferencesDataStore(name = "device")
