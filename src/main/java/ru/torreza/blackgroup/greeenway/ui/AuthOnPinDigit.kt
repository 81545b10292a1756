package ru.torreza.blackgroup.greeenway.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.torreza.blackgroup.greeenway.ui.auth.AuthViewModel

/**
 * Arity 1 and descriptor "(C)V" declare one primitive char argument, as onPinDigit takes.
 */
internal class AuthOnPinDigit(viewModel: Any) :
    FunctionReferenceImpl(1, viewModel, AuthViewModel::class.java, "onPinDigit", "onPinDigit(C)V", 0),
    (Char) -> Unit {
    override fun invoke(digit: Char) = (receiver as AuthViewModel).onPinDigit(digit)
}
