/*
 * Holds pending window and address edits and derives whether there are any and whether
 * confirmation is needed.
 */
package ru.torreza.blackgroup.greeenway.ui.main.prto

import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoAddressDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoTimeRangeDto

/** Изменения ПРТО; `*IsFirst` = поле заполняется впервые, подтверждение не нужно. */
data class PrtoChanges(
    val window: PrtoTimeRangeDto?,
    val address: PrtoAddressDto?,
    val windowIsFirst: Boolean,
    val addressIsFirst: Boolean,
) {
    val isEmpty: Boolean get() = window == null && address == null
    /**
     * A null field never requires confirmation; e.g. window set, windowIsFirst true, address null
     * gives false.
     */
    val needsConfirm: Boolean
        get() = (window != null && !windowIsFirst) || (address != null && !addressIsFirst)
}
