package ru.torreza.blackgroup.greeenway.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.torreza.blackgroup.greeenway.ui.auth.AuthViewModel

/**
 * Arity 0 bound to viewModel; the name and descriptor must match backToWaybill.
 */
internal class AuthBackToWaybill(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, AuthViewModel::class.java, "backToWaybill", "backToWaybill()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as AuthViewModel).backToWaybill()
}
