/*
 * Serializable realtime event record whose optional fields default to null, so incoming payloads
 * may omit them.
 */
package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RealtimeEvent(
    val type: String,
    val resource: String? = null,
    val id: String? = null,
    val driverId: String? = null,
    val waybillId: String? = null,
    val audience: String? = null,
) {
    /**
     * An event counts as broadcast whenever driverId is null, whatever audience holds.
     */
    val isBroadcast: Boolean get() = driverId == null

    /** Доменное событие, разобранное из потока realtime. */
    data class DomainEvent(val event: RealtimeEvent)
}
