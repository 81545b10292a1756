package ru.torreza.blackgroup.greeenway.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.torreza.blackgroup.greeenway.ui.auth.AuthViewModel

/**
 * Takes no arguments; the constructor accepts Any, so the type is checked only when invoked.
 */
internal class AuthOnPinBackspace(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, AuthViewModel::class.java, "onPinBackspace", "onPinBackspace()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as AuthViewModel).onPinBackspace()
}
