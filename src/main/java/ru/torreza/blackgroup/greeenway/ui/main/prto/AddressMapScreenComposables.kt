/*
 * Holds reusable composable lambdas for slot parameters: three icons tinted from the current
 * MaterialTheme color scheme, and a text label that runs in a RowScope. Keeping them as top-level
 * vals gives each lambda one shared instance that callers pass directly into slots.
 */
package ru.torreza.blackgroup.greeenway.ui.main.prto

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.LocationOff
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The null contentDescription makes screen readers skip this icon as decorative.
 */
internal val locationIconLambda =
    @androidx.compose.runtime.Composable
    {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Rounded.LocationOff,
            contentDescription = null,
            modifier = androidx.compose.ui.Modifier.size(44.dp),
            tint = androidx.compose.material3.MaterialTheme.colorScheme.primary
        )
    }

/**
 * The AutoMirrored arrow flips in right-to-left layouts.
 */
internal val backIconLambda =
    @androidx.compose.runtime.Composable
    {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "Назад",
            tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurface
        )
    }

internal val clearIconLambda =
    @androidx.compose.runtime.Composable
    {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Rounded.Close,
            contentDescription = "Очистить",
            tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

/**
 * The RowScope receiver lets this lambda fit Row-content slots such as a Button's content
 * parameter.
 */
internal val manualInputLambda:
    @androidx.compose.runtime.Composable
    androidx.compose.foundation.layout.RowScope.()
    -> Unit =
    { androidx.compose.material3.Text("Указать вручную", fontSize = 17.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold) }
