package ru.torreza.blackgroup.greeenway.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.torreza.blackgroup.greeenway.ui.auth.AuthViewModel

/**
 * Renaming openSupport requires updating both the name and the descriptor string here.
 */
internal class AuthOpenSupport(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, AuthViewModel::class.java, "openSupport", "openSupport()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as AuthViewModel).openSupport()
}
