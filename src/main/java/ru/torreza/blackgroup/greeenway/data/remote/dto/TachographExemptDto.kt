/*
 * Serializable exemption condition by transport kind and message kind, each null when absent.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class TachographExemptDto(
    val transportKind: String? = null,
    val messageKind: String? = null,
)
