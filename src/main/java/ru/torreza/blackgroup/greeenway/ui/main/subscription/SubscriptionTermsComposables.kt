/*
 * Supplies a fixed text-only composable for a button's content slot.
 */
package ru.torreza.blackgroup.greeenway.ui.main.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * As an object val, the lambda is created once and shared.
 */
internal object SubscriptionTermsComposables {
    // Содержимое кнопки OutlinedButton «Вернуться позже».
    val returnLaterButtonContent: @Composable RowScope.() -> Unit = {
        Text("Вернуться позже")
    }
}
