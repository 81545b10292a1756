/*
 * Wraps one required kladr_id, so decoding fails when that key is absent.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dadata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DadataBoost(
    @SerialName("kladr_id") val kladrId: String
)
