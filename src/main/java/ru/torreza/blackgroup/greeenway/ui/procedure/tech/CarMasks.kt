package ru.torreza.blackgroup.greeenway.ui.procedure.tech

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

// Плоские маски машины для экрана фото: внешний контур и детали силуэта
// в координатах CarMaskView.width×height.

private const val FRONT_WHEEL_X = 205f
private const val REAR_WHEEL_X = 790f
private const val WHEEL_R = 66f
private const val WHEEL_Y = 302f

/**
 * The radius varies per caller: 66 for the tyre and 38 for the rim.
 */
private fun wheelRect(cx: Float, r: Float) = Rect(
    left = cx - r,
    top = WHEEL_Y - r,
    right = cx + r,
    bottom = r + WHEEL_Y,
)

// Правая половина контура вида спереди/сзади: кубические сегменты от крыши
// (500, 40) до низа (500, 615). Левая половина — зеркально относительно x = 500.
private val FACE_HALF = listOf(
    floatArrayOf(600f, 40f, 680f, 44f, 700f, 52f),
    floatArrayOf(740f, 110f, 775f, 180f, 800f, 238f),
    floatArrayOf(840f, 228f, 920f, 232f, 928f, 262f),
    floatArrayOf(934f, 290f, 900f, 298f, 862f, 298f),
    floatArrayOf(880f, 320f, 892f, 360f, 895f, 420f),
    floatArrayOf(898f, 480f, 898f, 530f, 892f, 575f),
    floatArrayOf(892f, 610f, 892f, 640f, 885f, 655f),
    floatArrayOf(840f, 655f, 790f, 655f, 770f, 655f),
    floatArrayOf(768f, 640f, 768f, 625f, 765f, 615f),
    floatArrayOf(680f, 615f, 590f, 615f, 500f, 615f),
)

// Затемнение всего экрана с прозрачной «дыркой» по контуру машины.
@Composable
fun CarMaskOverlay(
    view: CarMaskView,
    modifier: Modifier = Modifier,
    fitPadding: PaddingValues = PaddingValues(0.dp),
) {
    // The path is rebuilt only when view changes, not on every draw.
    val outline = remember(view) { maskOutline(view) }
    // The offscreen layer is what makes BlendMode.Clear erase only this canvas's dimming. Without
    // it, the cleared pixels would cut through to whatever lies beneath, not reveal the camera
    // content.
    Canvas(modifier.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {  // компоновка в offscreen-слое
        val glow = 12.dp.toPx()
        // The inset includes glow, so the cutout, after growing by glow, still stays at least 4 dp
        // inside the padded area.
        val margin = fitArea(fitPadding, 4.dp.toPx() + glow)
        // Taking the smaller of the two ratios keeps the aspect ratio and lets the whole
        // silhouette fit; the spare axis is centred by withUnits.
        val scale = minOf(
            (margin.right - margin.left) / view.width,
            (margin.bottom - margin.top) / view.height,
        )
        drawRect(Color.Black.copy(alpha = .55f))

        // Контур с отступом glow вырезается из затемнения через BlendMode.Clear.
        withUnits(view, margin, scale) {
            // The grow is in silhouette units, so it is divided by scale to come out as glow
            // pixels on screen. For example, 36 px of glow at scale 0.4 gives 90 units.
            drawInflated(outline, glow / scale, Color.Transparent, BlendMode.Clear)
        }
    }
}

// Контур машины: слабая заливка, обводка силуэта и полупрозрачные детали.
@Composable
fun CarContour(view: CarMaskView, color: Color, modifier: Modifier = Modifier) {
    val outline = remember(view) { maskOutline(view) }
    val details = remember(view) { maskDetails(view) }
    Canvas(modifier) {
        val margin = fitArea(PaddingValues(0.dp), 2.dp.toPx())
        val scale = minOf(
            (margin.right - margin.left) / view.width,
            (margin.bottom - margin.top) / view.height,
        )
        withUnits(view, margin, scale) {
            val contourStroke = Stroke(
                width = 2.dp.toPx() / scale,
                cap = StrokeCap.Round, join = StrokeJoin.Round,
            )
            // The fill is drawn first so the strokes lie on top of it.
            drawPath(outline, color.copy(alpha = .12f))  // слабая заливка
            drawPath(outline, color, style = contourStroke)
            drawPath(details, color.copy(alpha = .60f), style = contourStroke)
        }
    }
}

// Область холста за вычетом отступов padding и inset с каждой стороны.
private fun DrawScope.fitArea(padding: PaddingValues, inset: Float): Rect = Rect(
    padding.calculateLeftPadding(layoutDirection).toPx() + inset,
    padding.calculateTopPadding().toPx() + inset,
    size.width - padding.calculateRightPadding(layoutDirection).toPx() - inset,
    size.height - padding.calculateBottomPadding().toPx() - inset,
)

// Рисует block в координатах силуэта, вписанного по центру fit с масштабом scale.
// Для правой стороны силуэт зеркалится по оси X.
private inline fun DrawScope.withUnits(view: CarMaskView, fit: Rect, scale: Float, block: DrawScope.() -> Unit) {
    // The leftover width is split in half, which centres the silhouette in fit.
    val cx = fit.left + (fit.right - fit.left - view.width * scale) / 2f
    val cy = fit.top + (fit.bottom - fit.top - view.height * scale) / 2f
    withTransform({
        translate(cx, cy)
        this.scale(scale, scale, Offset.Zero)
        if (view == CarMaskView.RIGHT) {
            // The mirror is applied after the scale, so it flips within the silhouette's own box
            // around its centre line and the box keeps its place on screen.
            this.scale(-1f, 1f, Offset(view.width / 2f, 0f))
        }
    }) {
        block()
    }
}

// Заливка path вместе с обводкой шириной 2 × grow, то есть контур, расширенный на grow.
private fun DrawScope.drawInflated(path: Path, grow: Float, color: Color, blendMode: BlendMode) {
    // A stroke of width 2 × grow is centred on the path, so it reaches grow beyond the fill.
    drawPath(path, color, blendMode = blendMode)
    drawPath(path,
        color,
        style = Stroke(width = 2f * grow, join = StrokeJoin.Round),
        blendMode = blendMode
    )
}

// Внешний контур силуэта для вида.
private fun maskOutline(view: CarMaskView): Path = when (view) {
    // Both sides share one path; RIGHT is flipped only in withUnits.
    CarMaskView.LEFT, CarMaskView.RIGHT -> sideOutline()
    CarMaskView.FRONT, CarMaskView.REAR -> faceOutline()
    CarMaskView.DASHBOARD -> Path().apply {
        addRoundRect(RoundRect(Rect(40f, 30f, 960f, 490f), CornerRadius(70f)))
    }
}

// Внутренние детали силуэта для вида.
private fun maskDetails(view: CarMaskView): Path = when (view) {
    CarMaskView.LEFT, CarMaskView.RIGHT -> sideDetails()
    CarMaskView.FRONT -> frontDetails()
    CarMaskView.REAR -> rearDetails()
    CarMaskView.DASHBOARD -> dashboardDetails()
}

/** Внешний контур машины сбоку: кузов с колёсными арками, объединённый с колёсами. */
private fun sideOutline(): Path {
    val body = Path().apply {
        moveTo(40f, 332f)
        cubicTo(22f, 318f, 16f, 276f, 22f, 238f)
        cubicTo(26f, 217f, 40f, 205f, 70f, 198f)
        cubicTo(160f, 181f, 250f, 169f, 318f, 159f)
        cubicTo(360f, 116f, 395f, 80f, 440f, 66f)
        cubicTo(520f, 46f, 610f, 46f, 680f, 66f)
        cubicTo(730f, 92f, 770f, 130f, 815f, 157f)
        lineTo(935f, 169f)
        cubicTo(962f, 176f, 976f, 198f, 978f, 234f)
        cubicTo(980f, 279f, 976f, 315f, 955f, 332f)
        lineTo(868f, 332f)
        // колёсные арки
        arcTo(Rect(706f, 218f, 874f, 386f), 21f, -222f, false)
        lineTo(283f, 332f)
        // This is the same arch around the front wheel at (205, 302); it starts at (283, 332),
        // which matches the preceding lineTo.
        arcTo(Rect(121f, 218f, 289f, 386f), 21f, -222f, false)
        close()
    }
    val wheels = Path().apply {
        addOval(wheelRect(FRONT_WHEEL_X, WHEEL_R))
        addOval(wheelRect(REAR_WHEEL_X, WHEEL_R))
    }
    return Path().apply {
        // The union merges the arches and wheels into one outline. Otherwise the stroke in
        // drawInflated and CarContour would also trace the wheel circles where they overlap the
        // body.
        op(body, wheels, PathOperation.Union)
    }
}

/** Детали машины сбоку: диски, окна, линии дверей и кузова. */
private fun sideDetails(): Path = Path().apply {
    // диски
    addOval(wheelRect(FRONT_WHEEL_X, 38f))
    addOval(wheelRect(REAR_WHEEL_X, 38f))
    // окна
    moveTo(345f, 162f)
    cubicTo(380f, 123f, 410f, 94f, 452f, 82f)
    cubicTo(520f, 68f, 600f, 68f, 662f, 82f)
    cubicTo(700f, 106f, 730f, 133f, 752f, 157f)
    close()
    moveTo(548f, 73f);  lineTo(552f, 159f)
    // линии дверей
    moveTo(330f, 169f);  cubicTo(326f, 234f, 332f, 282f, 350f, 327f)
    moveTo(552f, 159f);  lineTo(560f, 327f)
    moveTo(752f, 157f);  cubicTo(745f, 198f, 724f, 217f, 712f, 246f)
    moveTo(100f, 222f);  cubicTo(400f, 205f, 700f, 200f, 950f, 210f)
    moveTo(30f, 228f);  cubicTo( 60f, 212f, 100f, 205f, 120f, 210f)
    moveTo(948f, 181f);  lineTo(976f, 217f)
    moveTo(330f, 164f);  cubicTo(318f, 145f, 336f, 133f, 356f, 142f)
}

/** Внешний контур машины спереди/сзади: правая половина из FACE_HALF и её зеркало. */
private fun faceOutline(): Path = Path().apply {
    moveTo(500f, 40f)
    for (segment in FACE_HALF) {
        cubicTo(segment[0], segment[1], segment[2], segment[3], segment[4], segment[5])
    }
    // начальные точки сегментов правой половины
    val starts = mutableListOf(floatArrayOf(500f, 40f))
    for (segment in FACE_HALF) {
        starts.add(floatArrayOf(segment[4], segment[5]))
    }
    // обратный проход по сегментам с отражением по x = 500
    for (i in FACE_HALF.lastIndex downTo 0) {
        val segment = FACE_HALF[i]
        val start = starts[i]
        // Reversing a cubic swaps its control points. Segment 0 therefore becomes cubicTo(320, 44,
        // 400, 40, 500, 40), which returns to the roof point before close.
        cubicTo(1000f - segment[2], segment[3], 1000f - segment[0], segment[1], 1000f - start[0], start[1])
    }
    close()
}

// Вызывает block дважды: для исходной стороны и для зеркальной.
private fun Path.mirrored(block: Path.(mirror: Boolean) -> Unit) {
    // The plain side is drawn first and then its mirror, each as its own closed sub-path.
    block(false)
    block(true)
}

/** Детали машины спереди: лобовое стекло, фары, номер и противотуманки. */
private fun frontDetails(): Path = Path().apply {
    // лобовое стекло
    moveTo(318f, 82f);  lineTo(682f, 82f)
    lineTo(772f, 232f); lineTo(228f, 232f)
    close()
    moveTo(250f, 300f)
    cubicTo(400f, 286f, 600f, 286f, 750f, 300f)
    // фары
    mirrored { mirror ->
        moveTo(mx(660f, mirror), 352f)
        cubicTo(mx(740f, mirror), 340f, mx(820f, mirror), 332f, mx(872f, mirror), 336f)
        cubicTo(mx(868f, mirror), 370f, mx(850f, mirror), 392f, mx(820f, mirror), 400f)
        cubicTo(mx(770f, mirror), 404f, mx(700f, mirror), 400f, mx(668f, mirror), 392f)
        close()
    }
    addRoundRect(RoundRect(Rect(370f, 420f, 630f, 515f), CornerRadius(30f)))
    // номер
    addRoundRect(RoundRect(Rect(425f, 540f, 575f, 580f), CornerRadius(8f)))
    mirrored { mirror ->
        addOval(Rect(mx(780f, mirror) - 22f, 520f, mx(780f, mirror) + 22f, 556f))
    }
}

/** Детали машины сзади: заднее стекло, крышка багажника, фонари, номер и бампер. */
private fun rearDetails(): Path = Path().apply {
    // заднее стекло
    moveTo(330f, 92f);  lineTo(670f, 92f)
    lineTo(752f, 222f); lineTo(248f, 222f)
    close()
    moveTo(240f, 300f);  lineTo(760f, 300f)
    moveTo(300f, 300f);  lineTo(310f, 440f)
    lineTo(690f, 440f);  lineTo(700f, 300f)
    // фонари
    mirrored { mirror ->
        moveTo(mx(700f, mirror), 320f); lineTo(mx(880f, mirror), 318f)
        cubicTo(mx(886f, mirror), 350f, mx(880f, mirror), 380f, mx(866f, mirror), 396f)
        lineTo(mx(712f, mirror), 392f)
        close()
    }
    // номер
    addRoundRect(RoundRect(Rect(425f, 460f, 575f, 500f), CornerRadius(8f)))
    moveTo(160f, 540f);  cubicTo(380f, 556f, 620f, 556f, 840f, 540f)
}

/** Детали приборной панели: два круглых прибора, дисплей и стрелки. */
private fun dashboardDetails(): Path = Path().apply {
    addOval(Rect(120f, 110f, 420f, 410f))
    addOval(Rect(580f, 110f, 880f, 410f))
    addRoundRect(RoundRect(Rect(420f, 330f, 580f, 390f), CornerRadius(10f)))
    moveTo(270f, 260f);  lineTo(200f, 190f)
    moveTo(730f, 260f);  lineTo(800f, 210f)
}

// Отражение координаты x относительно x = 500.
private fun mx(x: Float, mirror: Boolean): Float = if (mirror) 1000f - x else x
