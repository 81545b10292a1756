/*
 * Holds two composable lambdas. One draws a rounded bedtime icon and the other a rounded
 * system-update icon. Both are 44 dp and tinted with the theme's primary color.
 */
package ru.torreza.blackgroup.greeenway.ui.main

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Иконки главного экрана размером 44 dp в основном цвете темы. */
internal object MainScreenComposables {
    @JvmField
    val bedtimeIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Rounded.Bedtime, contentDescription = null, modifier = Modifier.size(44.dp), tint = MaterialTheme.colorScheme.primary) }
    /**
     * The tint is read from MaterialTheme when the lambda runs inside composition, so it follows
     * the current theme.
     */
    @JvmField
    val systemUpdateIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Rounded.SystemUpdate, contentDescription = null, modifier = Modifier.size(44.dp), tint = MaterialTheme.colorScheme.primary) }
}
