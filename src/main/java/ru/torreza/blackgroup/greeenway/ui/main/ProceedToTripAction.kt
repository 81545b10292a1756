package ru.torreza.blackgroup.greeenway.ui.main

import androidx.compose.runtime.MutableState
import ru.torreza.blackgroup.greeenway.data.remote.dto.WaybillOptionsDto
import ru.torreza.blackgroup.greeenway.ui.main.waybill.TripScreenState
import ru.torreza.blackgroup.greeenway.ui.main.waybill.WaybillViewModel

/** Показывает экран рейса; при известном типе продукта подставляет сохранённый выбор. */
internal class ProceedToTripAction(
    private val options: WaybillOptionsDto,
    private val waybillVm: WaybillViewModel,
    private val tripScreen: MutableState<TripScreenState?>,
) {
    suspend operator fun invoke() {
        // A null productType skips the savedTripChoice lookup and leaves the choice null; the new
        // state replaces any trip screen already shown.
        tripScreen.value =
            TripScreenState(options, options.productType?.let { waybillVm.savedTripChoice(it) })
    }
}
