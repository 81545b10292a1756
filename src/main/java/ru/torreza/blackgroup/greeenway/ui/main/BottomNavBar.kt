/*
 * Draws the app's bottom navigation: a rounded bar whose shape cuts a notch for a round central
 * "Waybill" button, four side tab items, and an optional soft glow behind the active tab. A single
 * spring progress value, from 0 to 1, drives the notch radius, the notch base height, and the
 * button's size, vertical offset and icon size, so the bar and button move as one shape. The
 * caller owns the selection: items and the button only report taps through onSelect and redraw
 * from the selected argument. Two composition locals are declared: one toggles the glow, the other
 * holds a mutable flag for whether the bar is shown.
 */
package ru.torreza.blackgroup.greeenway.ui.main

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp

import ru.torreza.blackgroup.greeenway.core.device.LocalPerformanceTier
import ru.torreza.blackgroup.greeenway.core.device.PerformanceTier
import ru.torreza.blackgroup.greeenway.core.haptic.hapticTap
import ru.torreza.blackgroup.greeenway.ui.components.DevAccent
import ru.torreza.blackgroup.greeenway.ui.components.DevOnAccent
import ru.torreza.blackgroup.greeenway.ui.components.isDevBuild
import ru.torreza.blackgroup.greeenway.ui.dev.DevSandbox

/**
 * Включён ли мягкий цветной «глоу» под активной вкладкой в [BottomNavBar]
 * (рисуется только на [PerformanceTier.HIGH]). По умолчанию true.
 */
val LocalMenuGlowEnabled: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

/** Показан ли нижний бар; полноэкранные экраны вкладок (карта стоянки) прячут его на время. */
val LocalBottomBarVisible: ProvidableCompositionLocal<MutableState<Boolean>> = compositionLocalOf { mutableStateOf(true) }

// Геометрия бара и встроенной в него круглой кнопки «Путёвка» с выемкой.
private val BarHeight = 64.dp
private val FabSizeIdle = 50.dp   // на боковых вкладках — встроена в бар (не выше)
private val FabSizeActive = 58.dp
private val FabRingGap = 4.dp
/**
 * 58/2 + 4 = 33dp, which leaves a 4dp ring of bar background around the fully grown button.
 */
private val NotchRadiusActive = (FabSizeActive / 2) + FabRingGap
/**
 * 64/4 = 16dp: how far the notch base and the button move up when "Waybill" is selected.
 */
private val RiseAmount = BarHeight / 4
/**
 * Extra height above the bar inside the outer Box, so the raised button still fits within the
 * component's bounds.
 */
private val TopOverlap = 16.dp
private val BarCorner = 32.dp
/**
 * 58 + 20 = 78dp. The Row spacer and the glow's cell math both use this value, so the glow stays
 * centred on the icons only while the two agree.
 */
private val CenterGap = FabSizeActive + 20.dp

/**
 * fabProgress uses a bouncy spring, so it can overshoot past 1 or below 0 for a moment; every lerp
 * below then briefly extrapolates past its end values.
 */
@Composable
fun BottomNavBar(
    selected: MainTab,
    onSelect: (MainTab) -> Unit,
    modifier: Modifier = Modifier,
    /** Точка-индикатор на иконке «Профиль». */
    profileBadge: Boolean = false,
) {
    // Выбрана «Путёвка»: кнопка увеличивается и чуть выезжает вверх,
    // вырез под неё плавно появляется.
    val fabProgress by animateFloatAsState(
        targetValue = if (selected == MainTab.WAYBILL) 1f else 0f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium),
        label = "fabProgress",
    )
    // Бар и кнопка как единый шейп: одна полка, кнопка вырезом сидит внутри.
    Box(
        modifier = modifier.fillMaxWidth().height(BarHeight + TopOverlap),
        contentAlignment = Alignment.TopStart,
    ) {
        // At progress 0 the shape gets notch radius 0dp and baseY 32dp (half the bar). At progress
        // 1 it gets 33dp and 16dp.
        Surface(
            shape = NotchedBarShape(
                cornerRadius = BarCorner,
                notchRadius = lerp(0.dp, NotchRadiusActive, fabProgress),
                baseY = lerp(BarHeight / 2f, BarHeight / 2f - RiseAmount, fabProgress),
            ),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 10.dp,
            modifier = Modifier.fillMaxWidth().height(BarHeight).align(Alignment.BottomCenter),
        ) {
            val perfTier = LocalPerformanceTier.current
            // «Глоу» только на HIGH и только если он включён через [LocalMenuGlowEnabled].
            val glowOn = perfTier == PerformanceTier.HIGH && LocalMenuGlowEnabled.current
            // The remembered width and glow position exist only while the glow is on. If it is
            // turned off and back on, they start again from 0 and NaN, so the glow snaps into
            // place instead of sliding.
            val glowModifier = if (glowOn) {
                val centerGapPx = with(LocalDensity.current) { CenterGap.toPx() }
                // Stays 0 until onSizeChanged reports the first measured width, which keeps
                // targetX at NaN until then.
                var barWidth by remember { mutableFloatStateOf(0f) }
                // Центр активной вкладки по X: четыре ячейки делят ширину бара без центрального промежутка.
                // Пока ширина неизвестна — NaN, пятно не рисуется.
                val targetX = if (barWidth > 0f) {
                    // The four weighted cells share equally whatever the spacer leaves. For
                    // example, a 1080px bar at density 2.75 has a gap of 214.5px, so side =
                    // 216.375. The centres are 108.2, 324.6, 540 (bar centre), 755.4 and 971.8px.
                    val side = (barWidth - centerGapPx) / 4
                    when (selected) {
                        MainTab.MED_POINTS -> side * 0.5f          // центр левой ячейки
                        MainTab.WALLET -> side * 1.5f              // центр второй ячейки
                        MainTab.WAYBILL -> barWidth / 2            // центр бара (под кнопкой)
                        MainTab.SETTINGS -> barWidth - side * 1.5f // центр третьей ячейки
                        MainTab.PROFILE -> barWidth - side * 0.5f  // центр правой ячейки
                    }
                } else {
                    Float.NaN
                }
                // Starts as NaN so the effect below can tell its first run apart, and drawBehind
                // skips drawing until a position exists.
                val glowX = remember { Animatable(Float.NaN) }
                // Keyed on targetX, so each new tab restarts the effect. This cancels any running
                // animateTo, and the next one continues from the current value.
                LaunchedEffect(targetX) {
                    if (targetX.isNaN()) return@LaunchedEffect
                    // Первое положение ставится сразу, дальше пятно едет к новой вкладке.
                    if (glowX.value.isNaN()) glowX.snapTo(targetX) else glowX.animateTo(targetX)
                }
                // По Y пятно уходит к верху бара под кнопку «Путёвка».
                val glowY by animateFloatAsState(
                    targetValue = if (selected == MainTab.WAYBILL) 0.08f else 0.95f,
                    animationSpec = tween(260),
                    label = "glowY",
                )
                val primary = MaterialTheme.colorScheme.primary
                // Keyed on the theme colour, so the gradient stops are rebuilt only when primary
                // changes, not on every recomposition.
                val glowColors = remember(primary) {
                    listOf(
                        primary.copy(alpha = 0.30f),
                        primary.copy(alpha = 0.10f),
                        primary.copy(alpha = 0f),
                    )
                }
                // Мягкое пятно, единое на весь бар; рисуется в DrawScope без blur.
                Modifier
                    .onSizeChanged { barWidth = it.width.toFloat() }
                    .drawBehind {
                        // glowX and glowY are read inside the draw lambda, so their animation
                        // frames trigger a redraw instead of a recomposition.
                        val x = glowX.value
                        if (!x.isNaN()) {
                            val center = Offset(x, size.height * glowY)
                            // The radius is 32% of the bar width, for example 345.6px on a 1080px
                            // bar. The gradient fades from 30% to 10% to 0 alpha at the edge, so
                            // there is no hard rim.
                            val radius = size.width * 0.32f
                            drawCircle(
                                brush = Brush.radialGradient(
                                    colors = glowColors,
                                    center = center,
                                    radius = radius,
                                ),
                                radius = radius,
                                center = center,
                            )
                        }
                    }
            } else {
                Modifier
            }
            // The glow modifier sits on this Box, which contains the Row, so the glow is drawn
            // before the row and appears under the icons.
            Box(
                modifier = Modifier.fillMaxSize().then(glowModifier),
            ) {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BarItem(MainTab.MED_POINTS, selected, onSelect, Modifier.weight(1f))
                    BarItem(MainTab.WALLET, selected, onSelect, Modifier.weight(1f))
                    // This leaves the middle free for the central button. Its width must match
                    // CenterGap as used in the glow math.
                    Spacer(Modifier.width(CenterGap))
                    BarItem(MainTab.SETTINGS, selected, onSelect, Modifier.weight(1f))
                    BarItem(MainTab.PROFILE, selected, onSelect, Modifier.weight(1f), badge = profileBadge)
                }
            }
        }
        // Центральная кнопка «Путёвка»: сидит в вырезе бара, растёт и поднимается вместе с ним.
        val fabSize = lerp(FabSizeIdle, FabSizeActive, fabProgress)
        // The button is centred in the 80dp outer Box, at 40dp. At progress 0 the offset is +8dp,
        // putting its centre at 48dp from the top, which is 32dp into the bar and matches baseY.
        // At progress 1 the offset is −8dp, giving a centre 16dp into the bar and matching the
        // raised notch.
        val fabTop = lerp(TopOverlap / 2, TopOverlap / 2 - RiseAmount, fabProgress)
        val view = LocalView.current
        // В dev-сборке долгое нажатие на кнопку открывает DevSandbox.
        val devQuick: (() -> Unit)? = if (isDevBuild()) {
            {
                hapticTap(view)
                DevSandbox.show()
            }
        } else null
        // В dev-сборке кнопка окрашена в dev-акцент.
        val centerAccent = if (isDevBuild())
            DevAccent
        else MaterialTheme.colorScheme.primary
        // clip comes before combinedClickable, so the press ripple is clipped to the circle.
        // offset comes after align, so it moves the button and its touch area together from the
        // centred position.
        Surface(
            shape = CircleShape,
            color = centerAccent,
            shadowElevation = 8.dp,
            modifier = Modifier
                .size(fabSize)
                .align(Alignment.Center)
                .offset(y = fabTop)
                .clip(CircleShape)
                .combinedClickable(
                    onClick = { hapticTap(view); onSelect(MainTab.WAYBILL) },
                    onLongClick = devQuick,
                ),
        ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The icon tint is paired with the background accent: the dev pair in dev builds,
                // and primary/onPrimary otherwise.
                val centerOnAccent = if (isDevBuild()) DevOnAccent else MaterialTheme.colorScheme.onPrimary
                // The icon grows from 24dp to 28dp on the same progress as the button.
                Icon(
                    imageVector = MainTab.WAYBILL.icon,
                    contentDescription = MainTab.WAYBILL.title,
                    tint = centerOnAccent,
                    modifier = Modifier.size(lerp(24.dp, 28.dp, fabProgress)),
                )
            }
        }
    }
}

/**
 * One side tab. Comparing its tab with selected drives three separate animations: tint, upward
 * lift and the selection dot. A tap gives haptic feedback and reports the tab.
 */
@Composable
private fun BarItem(
    tab: MainTab,
    selected: MainTab,
    onSelect: (MainTab) -> Unit,
    modifier: Modifier = Modifier,
    badge: Boolean = false,
) {
    val isSelected = tab == selected
    val color by animateColorAsState(
        targetValue = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        animationSpec = tween(200), label = "barItemTint",
    )
    // Подсветка — поднятие иконки вверх, не заливка.
    val rise by animateDpAsState(
        targetValue = if (isSelected) (-7).dp else 0.dp,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy), label = "barItemLift",
    )
    // Used with indication = null, so a tap shows no ripple. Selection feedback comes only from
    // the tint, lift and dot.
    val interactionSource = remember { MutableInteractionSource() }
    val view = LocalView.current
    Box(
        modifier = modifier
            .fillMaxSize()
            .clickable(interactionSource = interactionSource, indication = null) {
                hapticTap(view)
                onSelect(tab)
            },
    ) {
        // The badge is inside this offset Box, so it rises with the icon. The selection dot is
        // outside it and stays at a fixed 14dp below centre.
        Box(modifier = Modifier.align(Alignment.Center).offset(y = rise)) {
            Icon(tab.icon, contentDescription = tab.title, tint = color, modifier = Modifier.size(24.dp))
            // Pinned to the icon's top-right corner and pushed 3dp right and 2dp up, so it partly
            // overhangs the 24dp icon.
            if (badge) {
                // Точка-индикатор цвета темы в правом верхнем углу иконки.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 3.dp, y = (-2).dp)
                        .size(8.dp)
                        .background(MaterialTheme.colorScheme.primary, CircleShape),
                )
            }
        }
        // Акцент-точка под активной иконкой.
        SelectionDot(visible = isSelected, modifier = Modifier.align(Alignment.Center).offset(y = 14.dp))
    }
}

/**
 * A 5dp dot that scales between 0 and 1. It always keeps its layout size, so showing or hiding it
 * never shifts the icon.
 */
@Composable
private fun SelectionDot(visible: Boolean, modifier: Modifier = Modifier) {
    // The bouncy spring overshoots slightly past full size on appearing, giving a small pop.
    val scale by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
        label = "dotScale",
    )
    // scale is applied before background, so the circle itself is drawn at the scaled size.
    Box(
        modifier = modifier
            .size(5.dp)
            .scale(scale)
            .background(MaterialTheme.colorScheme.primary, CircleShape),
    )
}
