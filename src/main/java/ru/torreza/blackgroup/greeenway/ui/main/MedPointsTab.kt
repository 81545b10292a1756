/*
 * Lists medical points sorted by distance from the device, with the device's address or raw
 * coordinates shown on top. The address arrives later through the onResolveAddress callback. The
 * list body is one of four states: spinner, retry, empty text or cards. Distances are computed
 * once per list-and-location pair, and each card compares its distance with the point's radius,
 * falling back to 200 m, to mark the zone.
 */
package ru.torreza.blackgroup.greeenway.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.MedicalServices
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import ru.torreza.blackgroup.greeenway.core.location.DeviceLocation
import ru.torreza.blackgroup.greeenway.core.location.distanceTo
import ru.torreza.blackgroup.greeenway.data.remote.dto.MedPointDto
import ru.torreza.blackgroup.greeenway.ui.components.ScreenHeader

// Радиус зоны медпункта, если сервер его не прислал (как при проверке зоны перед рейсом).
private const val DEFAULT_RADIUS_M = 200.0

/** «350 м», «1,2 км». */
internal fun formatDistance(meters: Double): String =
    if (meters < 1000) "${meters.toInt()} м" else String.format(Locale.forLanguageTag("ru"), "%.1f км", meters / 1000)

/**
 * Медпункты: ближайшие сверху, расстояние от устройства и отметка «вы в зоне». [onRefresh] — потянуть
 * вниз, [onRetry] — после ошибки загрузки; [onResolveAddress] даёт адрес устройства.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MedPointsTab(
    medPoints: List<MedPointDto>?,
    loading: Boolean,
    refreshing: Boolean,
    onRetry: () -> Unit,
    onRefresh: () -> Unit,
    deviceLocation: DeviceLocation?,
    onResolveAddress: (Double, Double, (String?) -> Unit) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Held in remember, so it is lost and resolved again whenever the tab leaves composition.
    var address by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(deviceLocation) {
        // Cleared first so the previous place's address is not shown for a new location;
        // coordinates appear until the callback answers.
        address = null
        // The callback may deliver null, which keeps the coordinate fallback in the header.
        deviceLocation?.let { onResolveAddress(it.latitude, it.longitude) { resolved -> address = resolved } }
    }
    val sorted = remember(medPoints, deviceLocation) {
        // Points without a distance sort last through MAX_VALUE, e.g. 1200, null, 350 becomes 350,
        // 1200, null; with no location all are null and the stable sort keeps the given order.
        medPoints.orEmpty().map { it to deviceLocation?.distanceTo(it.latitude, it.longitude) }.sortedBy { it.second ?: Double.MAX_VALUE }
    }
    // Pull-to-refresh only forwards to onRefresh; the indicator follows the refreshing parameter.
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { ScreenHeader("Медпункты", subtitle = "Путевой лист выдаётся в зоне медпункта.") }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.LocationOn, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        when {
                            deviceLocation == null -> "Местоположение не определено"
                            address != null -> "Вы здесь: $address"
                            else -> "Вы здесь: %.5f, %.5f".format(Locale.US, deviceLocation.latitude, deviceLocation.longitude)
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                    )
                }
            }
            when {
                // The spinner appears only when no list exists yet; once a list is present,
                // reloads show up only through the refresh indicator.
                medPoints == null && loading -> item {
                    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                }
                // No list and no running load is treated as a failed load, offering onRetry.
                medPoints == null -> item {
                    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Не удалось загрузить медпункты", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
                        Spacer(Modifier.height(12.dp))
                        OutlinedButton(onClick = onRetry) { Text("Повторить") }
                    }
                }
                // An empty list gets a text; otherwise the cards use the point's id as the key, or
                // "lat,lon" when the id is null.
                medPoints.isEmpty() -> item {
                    Text("Медпунктов пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
                }
                else -> items(sorted, key = { (point, _) -> point.id ?: "${point.latitude},${point.longitude}" }) { (point, distance) ->
                    MedPointCard(point, distance)
                }
            }
        }
    }
}

@Composable
private fun MedPointCard(point: MedPointDto, distance: Double?) {
    // A point counts as inside when its distance is at most its radius, e.g. 150 m with no radius
    // gives 150 ≤ 200, so inside; without a location it is never inside.
    val inside = distance != null && distance <= (point.radiusM ?: DEFAULT_RADIUS_M)
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.MedicalServices, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(point.name ?: "Медпункт", color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                point.address?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
                if (inside) Text("Вы в зоне медпункта", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
            // Shown only when the distance is known: formatDistance truncates below 1000, so 350.7
            // gives "350 м", and 1234 gives "1,2 км" with the Russian decimal comma.
            distance?.let {
                Spacer(Modifier.width(8.dp))
                Text(formatDistance(it), color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}
