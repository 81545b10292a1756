/*
 * Models each state of resolving an address for the pin as a closed set of cases; only Found
 * carries an address.
 */
package ru.torreza.blackgroup.greeenway.ui.main.prto

import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoAddressDto

/** Состояние определения адреса для пина. */
sealed interface PinAddress {
    data object Resolving : PinAddress
    data class Found(val address: PrtoAddressDto) : PinAddress
    data object NotFound : PinAddress
    data object Failed : PinAddress
    data object Moving : PinAddress
    data object ZoomIn : PinAddress
}
