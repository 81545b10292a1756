package ru.torreza.blackgroup.greeenway.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.torreza.blackgroup.greeenway.ui.auth.AuthViewModel

internal class AuthDismissUpdatePrompt(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, AuthViewModel::class.java, "dismissUpdatePrompt", "dismissUpdatePrompt()V", 0),
    () -> Unit {
    /**
     * A receiver that is not an AuthViewModel fails here, at invoke, not at construction.
     */
    override fun invoke() = (receiver as AuthViewModel).dismissUpdatePrompt()
}
