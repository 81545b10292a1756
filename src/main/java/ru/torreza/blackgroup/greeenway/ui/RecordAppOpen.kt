package ru.torreza.blackgroup.greeenway.ui

import ru.torreza.blackgroup.greeenway.ui.geo.GeoLogViewModel

/** Логирует вход в приложение в геолог. */
fun recordAppOpen(geoLogVm: GeoLogViewModel) {
    // No deduplication here: every call records a separate app-open entry.
    geoLogVm.recordAppOpen()
}
