package ru.torreza.blackgroup.greeenway.ui.main

import ru.torreza.blackgroup.greeenway.ui.main.waybill.WaybillViewModel
import ru.torreza.blackgroup.greeenway.ui.procedure.TechExamResult

internal class SubmitTechAction(private val waybillVm: WaybillViewModel) {
    /**
     * Mirrors SubmitMedAction but routes a technical exam result to submitTech.
     */
    suspend operator fun invoke(result: TechExamResult, photo: (Float) -> Unit) =
        waybillVm.submitTech(result, photo)
}
