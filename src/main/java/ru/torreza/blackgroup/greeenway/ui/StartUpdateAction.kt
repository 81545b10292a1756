/*
 * Exposes AuthViewModel.startUpdate as a two-argument function object, forwarding the version DTO
 * and the mandatory flag in that order.
 */
package ru.torreza.blackgroup.greeenway.ui

import ru.torreza.blackgroup.greeenway.data.remote.dto.AppVersionDto
import ru.torreza.blackgroup.greeenway.ui.auth.AuthViewModel

internal class StartUpdateAction(private val viewModel: AuthViewModel) : (AppVersionDto, Boolean) -> Unit {
    override fun invoke(appVersion: AppVersionDto, mandatory: Boolean) = viewModel.startUpdate(appVersion, mandatory)
}
