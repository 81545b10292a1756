package ru.torreza.blackgroup.greeenway.ui.main

/**
 * Only price must be given; missing defaults to null and beforeTrip to false.
 */
private data class OneTimeConsent(
    val price: String?,
    val missing: String? = null,
    val beforeTrip: Boolean = false,
)
