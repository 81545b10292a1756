/*
 * Asks the realtime model to connect only when active is true; false does nothing.
 */
package ru.torreza.blackgroup.greeenway.ui

import ru.torreza.blackgroup.greeenway.ui.realtime.RealtimeViewModel

internal suspend fun connectWhenActive(active: Boolean, realtimeVm: RealtimeViewModel) {
    if (active) realtimeVm.connect()
}
