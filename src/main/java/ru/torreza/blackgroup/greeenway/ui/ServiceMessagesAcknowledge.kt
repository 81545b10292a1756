package ru.torreza.blackgroup.greeenway.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.torreza.blackgroup.greeenway.ui.service.ServiceMessagesViewModel

/**
 * Same pattern as the auth references, but the receiver and owner are ServiceMessagesViewModel.
 */
internal class ServiceMessagesAcknowledge(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, ServiceMessagesViewModel::class.java, "acknowledge", "acknowledge()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as ServiceMessagesViewModel).acknowledge()
}
