package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Водитель в /me; поля удостоверения читают сроки документов. */
@Serializable
data class DriverDto(
    val licenseSeries: String? = null,
    val licenseNumber: String? = null,
    val licenseExpiryDate: String? = null,
)
