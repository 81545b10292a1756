package ru.torreza.blackgroup.greeenway.ui.main

import ru.torreza.blackgroup.greeenway.ui.main.waybill.WaybillViewModel
import ru.torreza.blackgroup.greeenway.ui.procedure.MedExamResult

internal class SubmitMedAction(private val waybillVm: WaybillViewModel) {
    /**
     * Suspends for as long as submitMed does and passes the photo callback through unchanged.
     */
    suspend operator fun invoke(result: MedExamResult, photo: (Float) -> Unit) =
        waybillVm.submitMed(result, photo)
}
