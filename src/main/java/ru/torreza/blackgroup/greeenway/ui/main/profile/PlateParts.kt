package ru.torreza.blackgroup.greeenway.ui.main.profile

/**
 * Plate text split into a main part and a region; region may be null.
 */
internal data class PlateParts(val main: String, val region: String?)

/** «А123ВС777» → (А123ВС, 777), «АВ1234 77» → (АВ1234, 77); без кода региона в конце — весь номер. */
internal fun plateParts(plate: String): PlateParts =
    Regex("^(.*\\D)\\s*(\\d{2,3})$").find(plate.trim())
        ?.let { PlateParts(it.groupValues[1].trim(), it.groupValues[2]) }
        ?: PlateParts(plate.trim(), null)
