/*
 * Builds the outline of a bar whose top corners are rounded and cuts a circle out of it when the
 * notch radius is positive. The circle is centred at half the width and at baseY from the top. Dp
 * values are turned into pixels with the supplied density on each call.
 */
package ru.torreza.blackgroup.greeenway.ui.main

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/**
 * Форма нижнего бара: скруглённый сверху прямоугольник с круглым вырезом по центру.
 * Центр выреза — на [baseY] от верха бара, радиус [notchRadius]; при 0 выреза нет.
 */
class NotchedBarShape(
    private val cornerRadius: Dp,
    private val notchRadius: Dp,
    private val baseY: Dp,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val corner = CornerRadius(with(density) { cornerRadius.toPx() })
        val bar = RoundRect(0f, 0f, size.width, size.height, topLeftCornerRadius = corner, topRightCornerRadius = corner)
        val notch = with(density) { notchRadius.toPx() }
        // A zero or negative notch radius skips all path work and returns the plain rounded
        // outline.
        if (notch <= 0f) return Outline.Rounded(bar)
        val cut = Path().apply {
            addOval(Rect(Offset(size.width / 2, with(density) { baseY.toPx() }), notch))
        }
        // Difference removes the circle from the bar. For example, width 400px, baseY 0 and radius
        // 36px centre the circle at (200, 0), leaving a 36px-deep half-circle dip in the top edge.
        return Outline.Generic(Path().apply { op(Path().apply { addRoundRect(bar) }, cut, PathOperation.Difference) })
    }
}
