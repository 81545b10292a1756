/*
 * Serializable tachograph block with an optional message, description and exemption rule; any
 * field absent from the input decodes as null.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TachographBlockDto(
    val message: String? = null,
    val description: String? = null,
    val exemptWhen: TachographExemptDto? = null,
)
