package ru.torreza.blackgroup.greeenway.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.torreza.blackgroup.greeenway.ui.auth.AuthViewModel

/**
 * Arity 1 matches the single String parameter named by the descriptor "(Ljava/lang/String;)V".
 */
internal class AuthOnPhoneChanged(viewModel: Any) :
    FunctionReferenceImpl(1, viewModel, AuthViewModel::class.java, "onPhoneChanged", "onPhoneChanged(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    override fun invoke(phone: String) = (receiver as AuthViewModel).onPhoneChanged(phone)
}
