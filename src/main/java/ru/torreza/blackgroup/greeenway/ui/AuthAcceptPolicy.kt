package ru.torreza.blackgroup.greeenway.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.torreza.blackgroup.greeenway.ui.auth.AuthViewModel

/**
 * Holds the view model strongly for as long as this callback is kept.
 */
internal class AuthAcceptPolicy(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, AuthViewModel::class.java, "acceptPolicy", "acceptPolicy()V", 0),
    () -> Unit {
    override fun invoke() = (receiver as AuthViewModel).acceptPolicy()
}
