package ru.torreza.blackgroup.greeenway.ui.main.waybill

import ru.torreza.blackgroup.greeenway.core.settings.SavedTripChoice
import ru.torreza.blackgroup.greeenway.data.remote.dto.WaybillOptionsDto

/** UI state for the trip screen: the waybill options and the saved trip choice. */
data class TripScreenState(
    val options: WaybillOptionsDto,
    /** The previously saved trip choice, if any. */
    val saved: SavedTripChoice?,
)
