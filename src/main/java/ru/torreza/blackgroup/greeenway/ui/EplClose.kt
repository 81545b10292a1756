package ru.torreza.blackgroup.greeenway.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.torreza.blackgroup.greeenway.ui.main.waybill.EplViewModel

/**
 * The descriptor "close()V" must match EplViewModel.close, which takes nothing and returns Unit.
 */
internal class EplClose(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, EplViewModel::class.java, "close", "close()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as EplViewModel).close()
}
