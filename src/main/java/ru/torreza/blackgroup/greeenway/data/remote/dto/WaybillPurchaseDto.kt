/*
 * Holds purchase amounts as nullable strings plus two required flags for kotlinx.serialization;
 * keys absent from the input decode to null or false.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class WaybillPurchaseDto(
    val price: String? = null,
    val reserved: String? = null,
    val distributed: String? = null,
    val medAttemptPrice: String? = null,
    val medAttemptRequired: Boolean = false,
    val techAttemptPrice: String? = null,
    val techAttemptRequired: Boolean = false
)
