package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Открытый путевой лист и его осмотры. */
@Serializable
data class InitiateWaybillResponse(
    val id: String,
    val medExamId: String? = null,
    val photoControlId: String? = null,
)
