/*
 * Exposes AuthViewModel.reloadMedPoints as a no-argument function object; each invocation calls it
 * once.
 */
package ru.torreza.blackgroup.greeenway.ui

import ru.torreza.blackgroup.greeenway.ui.auth.AuthViewModel

internal class ReloadMedPointsAction(private val viewModel: AuthViewModel) : () -> Unit {
    override fun invoke() = viewModel.reloadMedPoints()
}
