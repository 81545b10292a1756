package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Транспортное средство в API.
 * Все поля, кроме `id`, nullable с дефолтом null — десериализация не падает на отсутствующих ключах.
 */
@Serializable
data class VehicleDto(
    val id: String,
    val brand: String? = null,
    val model: String? = null,
    val manufactureYear: Int? = null,
    val licensePlate: String? = null,
    val vin: String? = null,
    /** Текущий пробег ТС. Может быть null. */
    val currentMileage: Int? = null,
    val carrier: CarrierDto? = null,
    val productType: String? = null,
    val ptsCategory: String? = null,
    val transportClass: String? = null,
    val tachographInstalled: Boolean? = null,
    val vinKind: String? = null,
    // ОСАГО.
    val osagoNumber: String? = null,
    val osagoIssueDate: String? = null,
    val osagoExpiryDate: String? = null,
    // ОСГОП.
    val osgopNumber: String? = null,
    val osgopIssueDate: String? = null,
    val osgopExpiryDate: String? = null,
    // Диагностическая карта.
    val diagnosticCardNumber: String? = null,
    val diagnosticCardIssueDate: String? = null,
    val diagnosticCardExpiryDate: String? = null,
    // СТС.
    val stsSeries: String? = null,
    val stsNumber: String? = null,
    // Номер записи в ФГИС.
    val fgisRecordNumber: String? = null,
)
