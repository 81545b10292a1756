package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Филиал водителя. */
@Serializable
data class BranchDto(
    val id: String? = null,
    val name: String? = null,
)
