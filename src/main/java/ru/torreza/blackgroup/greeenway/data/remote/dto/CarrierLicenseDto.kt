/*
 * Serializable model holding a carrier license's fields as plain strings.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so absent JSON keys still decode.
 */
@Serializable
data class CarrierLicenseDto(
    val name: String? = null,
    val number: String? = null,
    val inn: String? = null,
    val issuedAt: String? = null,
    val authority: String? = null,
    val authorityPhone: String? = null
)
