/*
 * Serializable request body whose seven fields are all optional and default to null, with a check
 * for whether any field was set.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class InitiateWaybillRequest(
    val acceptMedOverage: Boolean? = null,
    val transportKind: String? = null,
    val messageKind: String? = null,
    val trailerIds: List<String>? = null,
    val trip: Map<String, String>? = null,
    val multiDay: Boolean? = null,
    val oneTimeAccept: Boolean? = null,
) {
    /**
     * True only when every field is null; an empty list or map still counts as set, so trailerIds
     * = emptyList() makes this false.
     */
    val isEmpty: Boolean
        get() =
            acceptMedOverage == null &&
                transportKind == null &&
                messageKind == null &&
                trailerIds == null &&
                trip == null &&
                multiDay == null &&
                oneTimeAccept == null
}
