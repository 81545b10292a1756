/*
 * Exposes AuthViewModel.applyAutoRenew as a one-argument function object, passing each
 * AutoRenewDto straight through.
 */
package ru.torreza.blackgroup.greeenway.ui

import ru.torreza.blackgroup.greeenway.data.remote.dto.AutoRenewDto
import ru.torreza.blackgroup.greeenway.ui.auth.AuthViewModel

internal class ApplyAutoRenewAction(private val viewModel: AuthViewModel) : (AutoRenewDto) -> Unit {
    override fun invoke(autoRenew: AutoRenewDto) = viewModel.applyAutoRenew(autoRenew)
}
