package ru.torreza.blackgroup.greeenway.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.torreza.blackgroup.greeenway.ui.auth.AuthViewModel

internal class AuthSubmitPhone(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, AuthViewModel::class.java, "submitPhone", "submitPhone()V", 0),
    () -> Unit {
    /**
     * The receiver is stored untyped, so each call goes through a cast.
     */
    override fun invoke() = (receiver as AuthViewModel).submitPhone()
}
