package ru.torreza.blackgroup.greeenway.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.torreza.blackgroup.greeenway.ui.main.waybill.EplViewModel

/**
 * Bound to an EplViewModel; any other receiver throws ClassCastException on invoke.
 */
internal class EplRevealViewer(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, EplViewModel::class.java, "revealViewer", "revealViewer()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as EplViewModel).revealViewer()
}
