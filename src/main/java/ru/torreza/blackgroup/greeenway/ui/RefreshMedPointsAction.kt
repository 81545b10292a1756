/*
 * Exposes AuthViewModel.refreshMedPoints as a no-argument function object that forwards each call.
 */
package ru.torreza.blackgroup.greeenway.ui

import ru.torreza.blackgroup.greeenway.ui.auth.AuthViewModel

internal class RefreshMedPointsAction(private val viewModel: AuthViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshMedPoints()
}
