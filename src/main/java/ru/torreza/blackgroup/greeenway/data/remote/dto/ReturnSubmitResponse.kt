/*
 * Models the server's reply to a return submission, decoded with kotlinx.serialization.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent JSON keys decode as null or zero photos.
 */
@Serializable
data class ReturnSubmitResponse(
    val id: String? = null,
    val returnMileage: Double? = null,
    val returnAt: String? = null,
    /** Сколько фото прочитал сервер. */
    val photoCount: Int = 0
)
