/*
 * Declares the process-wide preferences DataStore behind the geo point queue.
 */
package ru.torreza.blackgroup.greeenway.core.geo

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.emptyPreferences

/**
 * A corrupted file is replaced by empty preferences, so reads return an empty queue instead of
 * throwing.
 */
internal val Context.geoPointsDataStore by preferencesDataStore(
    name = "geo_points",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)
