package ru.torreza.blackgroup.greeenway.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.torreza.blackgroup.greeenway.ui.auth.AuthViewModel

/**
 * Arity 0 and "dismissError()V" must both agree with AuthViewModel.dismissError.
 */
internal class AuthDismissError(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, AuthViewModel::class.java, "dismissError", "dismissError()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as AuthViewModel).dismissError()
}
