/*
 * Passes UI calls straight through to the injected GeoLogger. The calls turn logging on or off,
 * record an APP_OPEN event and flush the log. The ViewModel keeps no state of its own.
 */
package ru.torreza.blackgroup.greeenway.ui.geo

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import ru.torreza.blackgroup.greeenway.core.geo.GeoEvent
import ru.torreza.blackgroup.greeenway.core.geo.GeoLogger

/**
 * Тонкая ViewModel-обёртка над [GeoLogger]: включение/выключение записи, событие APP_OPEN и сброс лога.
 */
@HiltViewModel
class GeoLogViewModel @Inject constructor(
    private val geoLogger: GeoLogger
) : ViewModel() {

    /**
     * The flag is stored on the logger itself, so later logger calls see the change.
     */
    fun setEnabled(enabled: Boolean) { geoLogger.enabled = enabled }

    /**
     * Returns whatever GeoLogger.record returns for this event.
     */
    fun recordAppOpen() = geoLogger.record(GeoEvent.APP_OPEN)

    fun flush() = geoLogger.flush()
}
