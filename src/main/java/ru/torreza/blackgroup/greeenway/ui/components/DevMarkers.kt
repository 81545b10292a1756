/*
 * Draws a full-width hazard band of dark diagonal stripes over a yellow fill. It is gated by
 * isDevBuild, which returns true here, so the band is drawn. DevAccent and DevOnAccent are public;
 * DevStripe is used only in this file.
 */
package ru.torreza.blackgroup.greeenway.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

fun isDevBuild(): Boolean = true

val DevAccent = Color(0xFFFFC400)
val DevOnAccent = Color(0xFF1A1400)
private val DevStripe = Color(0xFF141414)

@Composable
fun DevHazardStripe(
    modifier: Modifier = Modifier,
    height: Dp = 16.dp,
) {
    if (!isDevBuild()) return
    Canvas(modifier = modifier.fillMaxWidth().height(height)) {
        drawRect(color = DevAccent)
        // Диагональные полосы поверх фона
        val stripeWidth = size.height * 0.8f
        val spacing = stripeWidth * 2f
        val path = Path()
        // The loop starts one height left of zero and runs past width plus height, so that slanted
        // stripes also cover both ends.
        var startX = -size.height
        while (startX < size.width + size.height) {
            // One Path is reused for every stripe; reset clears the previous parallelogram before
            // drawing the next.
            path.reset()
            path.moveTo(startX, size.height)
            path.lineTo(size.height + startX, 0f)
            path.lineTo(size.height + startX + stripeWidth, 0f)
            path.lineTo(startX + stripeWidth, size.height)
            path.close()
            drawPath(path, color = DevStripe)
            startX += spacing
        }
    }
}
