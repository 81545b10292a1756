package ru.torreza.blackgroup.greeenway.ui.main.profile

/**
 * Plate text split into a main part and a region; region may be null.
 */
internal data class PlateParts(val main: String, val region: String?)
