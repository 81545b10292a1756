package ru.torreza.blackgroup.greeenway.core.device

import kotlin.ranges.coerceAtLeast

/** Эталонная ширина (dp); на более узких экранах масштаб уменьшается. */
internal const val REFERENCE_WIDTH_DP = 392f

/** Не уменьшать масштаб ниже этой доли. */
internal const val MIN_UI_SCALE = 0.85f

/**
 * Доля от 1, на которую ужимаем единицы в dp, чтобы приложение помещалось на узких экранах.
 * Считается ПО ШИРИНЕ: берём короткую сторону окна в физических пикселях и базовую плотность.
 * При некорректных входных данных возвращает 1.
 */
internal fun uiScaleFor(shortestSidePx: Int, baseDensity: Float): Float {
    if (shortestSidePx <= 0 || baseDensity <= 0f) return 1f
    val widthDp = shortestSidePx / baseDensity
    // Screens at or above the reference width are never enlarged; the scale is capped at 1.
    if (widthDp >= REFERENCE_WIDTH_DP) return 1f
    // Example: 1080 px at density 3 is 360 dp, giving 360/392 ≈ 0.918. A 300 dp screen gives
    // 0.765, which is raised to 0.85.
    return (widthDp / REFERENCE_WIDTH_DP).coerceAtLeast(MIN_UI_SCALE)
}
