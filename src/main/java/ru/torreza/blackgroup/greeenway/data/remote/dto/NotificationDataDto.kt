/*
 * Serializable notification options; silent decodes as false unless the input supplies it.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class NotificationDataDto(
    val silent: Boolean = false,
)
