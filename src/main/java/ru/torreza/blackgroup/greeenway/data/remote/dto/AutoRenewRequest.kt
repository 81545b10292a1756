package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Включение или выключение автопродления. */
@Serializable
data class AutoRenewRequest(
    val enabled: Boolean,
)
