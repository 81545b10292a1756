/*
 * Shows a small, centered build-version label in the theme's muted on-surface-variant color. The
 * caller's modifier handles placement and size.
 */
package ru.torreza.blackgroup.greeenway.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

@Composable
fun BuildFooter(modifier: Modifier = Modifier) {
    // The label is a literal string, so showing a new version means editing this text.
    Text(
        text = "Версия v2.1.1-dev",
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
        textAlign = TextAlign.Center,
    )
}
