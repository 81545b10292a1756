package ru.torreza.blackgroup.greeenway.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.torreza.blackgroup.greeenway.ui.auth.AuthViewModel

/**
 * Equality compares receiver, name and descriptor, so two references to one view model match.
 */
internal class AuthBackToPhone(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, AuthViewModel::class.java, "backToPhone", "backToPhone()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as AuthViewModel).backToPhone()
}
