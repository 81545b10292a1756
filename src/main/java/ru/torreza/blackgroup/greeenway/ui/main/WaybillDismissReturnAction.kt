package ru.torreza.blackgroup.greeenway.ui.main

import ru.torreza.blackgroup.greeenway.ui.main.waybill.WaybillViewModel

/**
 * Delegates dismissing the pending return to the waybill view model.
 */
internal class WaybillDismissReturnAction(private val waybillVm: WaybillViewModel) {
    operator fun invoke() = waybillVm.dismissReturn()
}
