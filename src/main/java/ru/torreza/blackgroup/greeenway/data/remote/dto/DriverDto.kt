package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Водитель в /me: личные данные для профиля; поля удостоверения читают и сроки документов. */
@Serializable
data class DriverDto(
    val lastName: String? = null,
    val firstName: String? = null,
    val middleName: String? = null,
    val birthDate: String? = null,
    val phone: String? = null,
    val licenseSeries: String? = null,
    val licenseNumber: String? = null,
    val licenseIssueDate: String? = null,
    val licenseExpiryDate: String? = null,
)
