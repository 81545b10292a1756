/*
 * Serializable day counts for warning and urgent document deadlines.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Missing keys fall back to 30 and 7 days.
 */
@Serializable
data class DocumentDeadlinesDto(
    val warningDays: Int = 30,
    val urgentDays: Int = 7
)
