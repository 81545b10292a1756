package ru.torreza.blackgroup.greeenway.ui.components

import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Each value is repeated this many times, so the list is finite: from the middle start a user can
 * scroll about 500 full cycles in either direction before reaching an end.
 */
private const val LOOP_REPEAT = 1000

/**
 * Бесконечно-зацикленное «колесо» для пикера времени.
 *
 * Список повторяет значения [LOOP_REPEAT] раз и стартует с середины.
 * Прозрачность элементов зависит от расстояния до центрального
 * элемента и задаётся через `graphicsLayer`; прокрутка выравнивается
 * по элементам через `rememberSnapFlingBehavior`.
 */
@Composable
fun WheelPicker(
    values: List<String>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = 84.dp,
    itemHeight: Dp = 48.dp,
    visibleCount: Int = 5,
) {
    val itemCount = values.size
    val middleSection = LOOP_REPEAT / 2
    val initialIndex = remember(itemCount) {
        // Starting inside the middle copy keeps the requested value selected: with 24 values and
        // selectedIndex 7, the start is 500 * 24 + 7 = 12007, and 12007 % 24 = 7. values must not
        // be empty, since coerceIn(0, -1) throws. The key is only itemCount, so later changes to
        // selectedIndex do not scroll the wheel.
        middleSection * itemCount + selectedIndex.coerceIn(0, itemCount - 1)
    }

    val listState = rememberLazyListState(initialIndex, 0)
    // Snapping makes a fling stop with an item aligned, so the offset test below sees a value near
    // zero once scrolling ends.
    val flingBehavior = rememberSnapFlingBehavior(lazyListState = listState)

    val density = LocalDensity.current
    val itemPx = with(density) { itemHeight.toPx() }

    // Центральный элемент: первый видимый, либо следующий, если первый прокручен больше чем наполовину.
    val centeredIndex by remember {
        derivedStateOf {
            // With 48 dp items at density 2, itemPx is 96, so a scroll offset of 50 px moves the
            // center to the next index.
            listState.firstVisibleItemIndex +
                if (listState.firstVisibleItemScrollOffset > itemPx / 2f) 1 else 0
        }
    }

    // Сообщаем onSelected при каждой смене центрального элемента.
    LaunchedEffect(listState, itemCount) {
        // The flow also emits the starting value, so onSelected runs once on launch. The modulo
        // folds the looped index back, for example 12031 % 24 = 7.
        snapshotFlow { centeredIndex }
            .distinctUntilChanged()
            .collect { idx -> onSelected(idx % itemCount) }
    }

    // The viewport is visibleCount items tall. With the default of 5, integer division gives 2
    // items of padding at each end.
    LazyColumn(
        state = listState,
        // отступ в visibleCount / 2 элементов сверху и снизу — это и центрует первый/последний элемент.
        contentPadding = PaddingValues(vertical = itemHeight * (visibleCount / 2)),
        horizontalAlignment = Alignment.CenterHorizontally,
        flingBehavior = flingBehavior,
        modifier = modifier
            .width(width)
            .height(itemHeight * visibleCount),
    ) {
        items(itemCount * LOOP_REPEAT) { index ->
            val distance = kotlin.math.abs(index - centeredIndex)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(itemHeight)
                    .graphicsLayer {
                        // Only the centered item is fully opaque, its direct neighbours are
                        // dimmed, and all others fade further. The text size and weight below
                        // follow the same distance.
                        alpha = when (distance) {
                            0 -> 1f
                            1 -> 0.45f
                            else -> 0.2f
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = values[index % itemCount],
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = if (distance == 0) 30.sp else 24.sp,
                    fontWeight = if (distance == 0) FontWeight.Bold else FontWeight.Medium,
                )
            }
        }
    }
}
