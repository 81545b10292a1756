/*
 * Holds a single one-time price, kept as a string and deserialized through kotlinx.serialization.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class OneTimePriceDto(val price: String)
