/*
 * Serializable record pairing a value with its display label; hint may be omitted and then decodes
 * as null.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageKindDto(
    val value: String,
    val label: String,
    val hint: String? = null,
)
