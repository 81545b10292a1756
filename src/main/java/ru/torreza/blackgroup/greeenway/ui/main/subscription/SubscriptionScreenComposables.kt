/*
 * Holds fixed composable lambdas for a subscription screen: three text-only button contents, typed
 * as RowScope extensions so they fit a button's content slot, and a back-arrow icon tinted with
 * the theme's onSurface color. Both retry contents render identical text.
 */
package ru.torreza.blackgroup.greeenway.ui.main.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Object vals are initialized once, so every caller reuses the same lambda instances.
 */
internal object SubscriptionScreenComposables {
    // Содержимое кнопки OutlinedButton «Посмотреть все тарифы».
    val seeAllTariffsButtonContent: @Composable RowScope.() -> Unit = {
        Text("Посмотреть все тарифы")
    }

    // Иконка «Назад».
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "Назад",
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

    // Содержимое кнопки OutlinedButton «Повторить».
    val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    // Содержимое второй кнопки OutlinedButton «Повторить».
    val secondRetryButtonContent: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }
}
