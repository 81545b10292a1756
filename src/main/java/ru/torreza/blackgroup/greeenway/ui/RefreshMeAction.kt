/*
 * Exposes AuthViewModel.refreshMe as a no-argument function object that calls it directly.
 */
package ru.torreza.blackgroup.greeenway.ui

import ru.torreza.blackgroup.greeenway.ui.auth.AuthViewModel

internal class RefreshMeAction(private val viewModel: AuthViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshMe()
}
