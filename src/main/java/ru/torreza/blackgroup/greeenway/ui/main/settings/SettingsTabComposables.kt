/*
 * Keeps the settings screen's fixed pieces of UI as composable lambdas held in an object, so each
 * lambda is built once and callers get the same instance on every recomposition. Some lambdas take
 * a layout receiver and can only serve as content of that layout; the others take no receiver.
 */
package ru.torreza.blackgroup.greeenway.ui.main.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Постоянные composable-лямбды экрана настроек.
@Suppress("ktlint")
internal object SettingsTabComposables {
    /**
     * The ColumnScope receiver lets this be passed as the content slot of a column-based
     * container; it only delegates to AboutContent.
     */
    internal val aboutContent: @Composable ColumnScope.() -> Unit = {
        AboutContent()
    }

    /**
     * A 44 dp icon in the theme's error colour; with a null contentDescription, screen readers
     * skip it.
     */
    internal val logoutIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.Logout,
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            tint = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * Builds its own Row, so it fits a slot with no receiver, unlike reinstallButtonContent.
     */
    internal val logoutButtonContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // The icon and the text both use the error colour.
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.Logout,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.error,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = "Выйти из аккаунта",
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.SemiBold,
                fontSize = 16.sp,
            )
        }
    }

    /**
     * The RowScope receiver means the caller's row lays out the icon, spacer and text, so no Row
     * is built here.
     */
    internal val reinstallButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.SystemUpdate,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "Переустановить приложение",
        )
    }
}
