/*
 * Serializable key-label pair whose maxLength is 300 when the input omits it.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ExtraFieldDto(
    val key: String,
    val label: String,
    val maxLength: Int = 300
)
