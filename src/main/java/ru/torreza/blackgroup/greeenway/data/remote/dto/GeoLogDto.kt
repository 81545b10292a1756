/*
 * Serializable holder of a single flag, enabled, which is false when the input omits it.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GeoLogDto(
    val enabled: Boolean = false
)
