package ru.torreza.blackgroup.greeenway.ui.main

import ru.torreza.blackgroup.greeenway.data.remote.dto.PendingReturnDto
import ru.torreza.blackgroup.greeenway.ui.main.waybill.WaybillViewModel

internal class WaybillOpenReturnAction(private val waybillVm: WaybillViewModel) {
    /**
     * Hands the pending return DTO to the view model unchanged.
     */
    operator fun invoke(dto: PendingReturnDto) = waybillVm.openReturn(dto)
}
