/*
 * Shows a full-screen MapLibre map where the user picks a parking spot by moving the map under a
 * fixed centre pin, then confirms the address the view model resolved for that point. When the
 * camera stops, its centre and zoom go to vm.onCameraIdle, and the resulting vm.pin state drives
 * both the pin's lift and the bottom address card. Search text goes through vm.onQueryChange, and
 * tapping a suggestion turns it into a point through vm.pickSuggestion, which the camera then
 * flies to. The "my location" path checks permission, then whether location services are on, then
 * asks vm.currentPoint. If services are off, a dialog opens system settings and the next ON_RESUME
 * retries. The map instance is held in composition state and is null until MapLibreView reports it
 * ready, so every camera call before that does nothing.
 */
package ru.torreza.blackgroup.greeenway.ui.main.prto

import android.Manifest
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.LocationOff
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import ru.torreza.blackgroup.greeenway.core.haptic.hapticTap
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoAddressDto
import ru.torreza.blackgroup.greeenway.ui.components.AppDialog
import ru.torreza.blackgroup.greeenway.ui.components.PrimaryButton
import ru.torreza.blackgroup.greeenway.ui.main.LocalBottomBarVisible

/** Длительность анимированного перелёта камеры, мс. */
private const val FLY_MS = 700

/** Атрибуция источника тайлов. */
private const val MAP_ATTRIBUTION = "© OpenFreeMap © OpenStreetMap"

/**
 * Used both as the icon size and in its offset: at rest the icon moves up by 44/2 − 2 = 20dp, so
 * its lower edge sits 2dp below the centre dot; when lifted, 10dp more gives 30dp.
 */
private val PIN_SIZE = 44.dp

/**
 * Экран выбора места стоянки на карте:
 * - центральный пин, который приподнимается, пока карту двигают;
 * - поиск адреса с панелью подсказок;
 * - кнопка «к моему местоположению» и подпись атрибуции;
 * - карточка с найденным адресом и кнопкой подтверждения.
 */
@Composable
fun AddressMapScreen(
    vm: AddressMapViewModel,
    initial: PrtoAddressDto?,
    onBack: () -> Unit,
    onConfirm: (PrtoAddressDto) -> Unit,
    onManual: () -> Unit,
) {
    // The view is used only for haptic taps, and the focus manager only to drop focus, which
    // closes the keyboard.
    val context = LocalContext.current
    val view = LocalView.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // Set only from MapLibreView's onReady; until then flyTo's safe calls make every camera move a
    // no-op.
    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    // askEnableLocation shows the "location off" dialog. askLocationAfterSettings records that
    // system settings were opened, so the next resume retries locating.
    var askEnableLocation by remember { mutableStateOf(false) }
    var askLocationAfterSettings by remember { mutableStateOf(false) }
    // Экран «выбор точки на карте» — глобальный нижний бар не нужен: прячем на весь экран,
    // возвращаем при уходе.
    val bottomBarVisible = LocalBottomBarVisible.current
    // Keyed on Unit, so the bar is hidden once per entry into composition and not on every
    // recomposition; bottomBarVisible is a mutable holder shared with the rest of the main UI.
    DisposableEffect(Unit) {
        bottomBarVisible.value = false
        // The effect must end with this disposal result, which Compose runs when the screen leaves
        // composition.
        BottomBarVisibleDisposable(bottomBarVisible)
    }

    // Назад сначала очищает поиск и подсказки, и только потом закрывает экран.
    BackHandler {
        // Example: with query "Лен" and its suggestions showing, the first Back clears them and
        // the second Back closes the screen.
        if (vm.suggestions.isEmpty() && vm.query.isEmpty()) {
            onBack()
        } else {
            vm.clearQuery()
            focusManager.clearFocus()
        }
    }

    // Keyed on Unit, so the view model is reset once per visit and not on recomposition.
    LaunchedEffect(Unit) { vm.reset() }

    // Builds one camera update from the point's latitude, longitude and zoom. Animated moves take
    // FLY_MS (700 ms); otherwise the camera jumps at once.
    fun flyTo(point: MapPoint, animate: Boolean = true) {
        val update = CameraUpdateFactory.newLatLngZoom(LatLng(point.latitude, point.longitude), point.zoom)
        if (animate) map?.animateCamera(update, FLY_MS) else map?.moveCamera(update)
    }

    // Keyed on map: the first run sees null and returns, and the run after onReady assigns the
    // instance places the camera on the start point without animation.
    LaunchedEffect(map) {
        if (map == null) return@LaunchedEffect
        flyTo(vm.startPoint(initial), animate = false)
    }

    // Checks location services before asking for a fix, so with services off the user gets the
    // settings dialog instead of a failed lookup.
    fun flyToMe() {
        if (!vm.isLocationEnabled()) {
            askEnableLocation = true
            return
        }
        // currentPoint is suspending, so it runs in the composition's scope; leaving the screen
        // cancels a pending lookup. A null result shows a short toast, and the camera stays where
        // it is.
        scope.launch {
            val point = vm.currentPoint()
            when {
                point != null -> flyTo(point)
                else -> Toast.makeText(
                    context,
                    "Не удалось определить местоположение. Попробуйте ещё раз.",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    // Succeeds if either permission is granted, so coarse-only access is enough to try locating;
    // if both are denied, nothing happens and no message is shown.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted -> if (granted.values.any { it }) flyToMe() }

    /** «К моему местоположению»: без разрешения сначала запрашиваем его, иначе центрируем карту на пользователе. */
    fun locateMe() {
        hapticTap(view)
        // With permission already held, the request dialog is skipped and flyToMe runs directly.
        if (vm.hasLocationPermission()) {
            flyToMe()
            return
        }
        // Fine and coarse are requested together, so the user can grant either precision.
        permissionLauncher.launch(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        )
    }

    // Runs once on entry. It prompts only when permission is already granted but services are off;
    // a user without permission sees no dialog until they tap the location button.
    LaunchedEffect(Unit) {
        // Координаты уже пришли с предыдущего экрана — центр камеры задан в startPoint.
        if (initial?.latitude != null && initial.longitude != null) return@LaunchedEffect
        if (vm.hasLocationPermission() && !vm.isLocationEnabled()) {
            askEnableLocation = true
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer is re-registered if the owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && askLocationAfterSettings) {
                // The flag is cleared before the check, so only the first resume after opening
                // settings retries. If services are still off, nothing happens and the dialog is
                // not shown again.
                askLocationAfterSettings = false
                if (vm.isLocationEnabled()) flyToMe()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    if (askEnableLocation) {
        // Confirm closes the dialog and opens settings; dismiss only closes it, and the map stays
        // usable through search or dragging.
        AppDialog(
            title = "Геолокация выключена",
            message = "Включите геолокацию на телефоне, чтобы карта показала, где вы сейчас. " +
                "Место стоянки можно найти и без неё: через поиск или передвинув карту.",
            confirmText = "Включить",
            onConfirm = {
                askEnableLocation = false
                askLocationAfterSettings = true
                try {
                    // The flag is set before starting the activity, so returning from settings
                    // triggers the resume check above.
                    context.startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                } catch (_: Throwable) {
                    // If no settings screen can be started, the flag is cleared so a later resume
                    // does not retry, and a longer toast tells the user to enable location by
                    // hand.
                    askLocationAfterSettings = false
                    Toast.makeText(context, "Откройте настройки телефона и включите геолокацию.", Toast.LENGTH_LONG).show()
                }
            },
            onDismiss = { askEnableLocation = false },
            icon = locationIconLambda,
            dismissText = "Не сейчас",
        )
    }

    Box(Modifier.fillMaxSize()) {
        // Listeners are attached before the map is stored, so the camera moves made in response to
        // the assignment are already observed.
        MapLibreView(
            onReady = { m ->
                m.addOnCameraMoveStartedListener { reason ->
                    // Только перетаскивание (REASON_API_GESTURE): тогда — pin up, автоматика не
                    // вмешивается. Programmatic-перелёты (по нажатию на адрес) pin вверх не тянут.
                    if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                        vm.onMoveStarted()
                        // Dragging the map drops focus from the search field, which also hides the
                        // keyboard.
                        focusManager.clearFocus()
                    }
                }
                m.addOnCameraIdleListener {
                    // Idle fires after every move, including the initial jump and flyTo
                    // animations, so programmatic moves also report their final centre and zoom to
                    // the view model.
                    val p = m.cameraPosition
                    // A camera position without a target is skipped, and nothing is reported.
                    val target = p.target ?: return@addOnCameraIdleListener
                    vm.onCameraIdle(target.latitude, target.longitude, p.zoom)
                }
                map = m
            },
        )

        // Центр-пин фикс на центре камеры; при перетаскивании поднимается, в покое — на месте.
        CenterPin(
            lifted = vm.pin == PinAddress.Moving,
            modifier = Modifier.align(Alignment.Center),
        )

        // Верхняя строка: назад + поиск + панель подсказок.
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
            // The back button calls onBack directly, so unlike system Back it closes the screen
            // even while a query is typed.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(shape = CircleShape, shadowElevation = 3.dp, color = MaterialTheme.colorScheme.surface) {
                    IconButton(onClick = onBack, content = backIconLambda)
                }
                Spacer(Modifier.width(10.dp))
                // The search field appears only while the view model reports the service
                // available; otherwise the row holds just the back button.
                if (vm.serviceAvailable) SearchField(
                    value = vm.query,
                    onChange = vm::onQueryChange,
                    onClear = vm::clearQuery,
                    modifier = Modifier.weight(1f),
                )
            }
            // The panel exists only while there are suggestions; it is capped at 320dp tall, and
            // longer lists scroll inside it.
            AnimatedVisibility(
                visible = vm.suggestions.isNotEmpty(),
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut(),
            ) {
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp).heightIn(max = 320.dp),
                    shape = RoundedCornerShape(18.dp),
                    shadowElevation = 4.dp,
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    Column(
                        modifier = Modifier
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 14.dp),
                    ) {
                        vm.suggestions.forEachIndexed { i, dto ->
                            if (i > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        hapticTap(view)
                                        // A null point means the suggestion gave no coordinates:
                                        // the keyboard stays open and the camera does not move.
                                        val point = vm.pickSuggestion(dto)
                                        if (point != null) {
                                            focusManager.clearFocus()
                                            flyTo(point)
                                        }
                                    }
                                    .padding(vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(Icons.Rounded.Place, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                                Spacer(Modifier.width(10.dp))
                                Text(dto.text, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, lineHeight = 20.sp)
                            }
                        }
                    }
                }
            }
        }

        // Снизу: кнопка «к моему местоположению», подпись атрибуции и блок адреса.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.End,
        ) {
            // Passed as a reference to the local function, so a tap does the haptic tick and then
            // the permission or location flow.
            Surface(
                onClick = ::locateMe,
                modifier = Modifier
                    .padding(end = 12.dp, bottom = 10.dp)
                    .size(52.dp),
                shape = CircleShape,
                shadowElevation = 3.dp,
                color = MaterialTheme.colorScheme.surface,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // While locating, a spinner replaces the icon; the button stays clickable.
                    if (vm.locating) {
                        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.Rounded.MyLocation, contentDescription = "Моё местоположение",
                            tint = MaterialTheme.colorScheme.primary)
                    }
                }
            }
            // The column aligns children to the end for the round button, so the attribution label
            // overrides this to sit at the start edge.
            Text(
                text = MAP_ATTRIBUTION,
                modifier = Modifier
                    .padding(start = 10.dp, bottom = 4.dp)
                    .align(Alignment.Start)
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.75f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
            )
            // Every card action does a haptic tap first; confirm hands the resolved address to the
            // caller unchanged.
            AddressCard(
                pin = vm.pin,
                onConfirm = { address -> hapticTap(view); onConfirm(address) },
                onRetry = { hapticTap(view); vm.retry() },
                onManual = { hapticTap(view); onManual() },
            )
        }
    }
}

/**
 * Центральный пин: точка на геоточке и значок метки над ней.
 * Пока пользователь двигает карту ([lifted]), метка приподнимается.
 */
@Composable
private fun CenterPin(lifted: Boolean, modifier: Modifier = Modifier) {
    // Animates between 0dp and 10dp whenever lifted changes, so the icon rises and settles
    // smoothly instead of jumping.
    val liftDp by animateDpAsState(
        targetValue = if (lifted) 10.dp else 0.dp,
        label = "pinLift",
    )

    // Both children are centred on the same spot: the 6dp dot marks the exact camera centre, and
    // the icon above it is moved up by the PIN_SIZE-based offset plus liftDp.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Тень/точка — на геоточке.
        Box(
            modifier = Modifier
                .size(6.dp)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.6f), CircleShape),
        )
        // Метка — выше, над точкой.
        Icon(
            imageVector = Icons.Rounded.Place,
            contentDescription = null,
            modifier = Modifier
                .offset(y = -(PIN_SIZE / 2) - liftDp + 2.dp)
                .size(PIN_SIZE),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}

/** Поле поиска адреса; кнопка «Поиск» на клавиатуре убирает фокус (клавиатура закрывается). */
@Composable
private fun SearchField(
    value: String,
    onChange: (String) -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Used by the IME Search action, which only drops focus; searching already happens as the text
    // changes through onChange.
    val focusManager = LocalFocusManager.current
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(24.dp),
        shadowElevation = 3.dp,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            Modifier.padding(start = 14.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.Search, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(10.dp))
            Box(Modifier.weight(1f).padding(vertical = 14.dp)) {
                // The placeholder is drawn under the text field in the same Box and shows only
                // while the value is empty.
                if (value.isEmpty()) {
                    Text("Поиск адреса", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp)
                }
                BasicTextField(
                    value = value,
                    onValueChange = onChange,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp),
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Search,
                    ),
                    keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
                )
            }
            // When the value is empty, a 12dp spacer takes the clear button's place and keeps the
            // end padding.
            if (value.isNotEmpty()) {
                IconButton(onClick = onClear, content = clearIconLambda)
            } else {
                Spacer(Modifier.size(12.dp))
            }
        }
    }
}

/** Блок адреса: подпись, текст, кнопка «Подтвердить адрес» (+ при Failed — «Повторить» и «Ввести вручную»). */
@Composable
private fun AddressCard(
    pin: PinAddress,
    onConfirm: (PrtoAddressDto) -> Unit,
    onRetry: () -> Unit,
    onManual: () -> Unit,
) {
    // The shadow and the surface share the same shape with only the top corners rounded, so the
    // shadow follows the card's outline.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(8.dp, RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp)),
        shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(top = 18.dp, bottom = 16.dp),
        ) {
            Text("Место стоянки", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.size(6.dp))
            // Maps each pin state to a message and a ready flag; Found is the only state that
            // shows the real address text and the stronger styling.
            val (text, addressReady) = when (pin) {
                PinAddress.Moving -> "Двигайте карту, чтобы метка встала на место стоянки" to false
                PinAddress.ZoomIn -> "Приблизьте карту к месту стоянки" to false
                PinAddress.Resolving -> "Определяем адрес…" to false
                is PinAddress.Found -> pin.address.text to true
                PinAddress.NotFound -> "Рядом с меткой нет адреса. Передвиньте её ближе к дому или найдите адрес через поиск." to false
                PinAddress.Failed -> "Не удалось определить адрес. Проверьте интернет и передвиньте карту ещё раз." to false
            }
            Text(
                text = text,
                modifier = Modifier.heightIn(min = 46.dp),
                color = if (addressReady) MaterialTheme.colorScheme.onSurface
                else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = if (addressReady) 17.sp else 15.sp,
                lineHeight = if (addressReady) 23.sp else 21.sp,
                fontWeight = if (addressReady) FontWeight.SemiBold else FontWeight.Normal,
            )
            Spacer(Modifier.size(14.dp))
            // Only Failed swaps the confirm button for retry and manual entry. NotFound, ZoomIn
            // and Moving keep a disabled confirm button, and Resolving shows it loading.
            if (pin == PinAddress.Failed) {
                PrimaryButton("Повторить попытку", onRetry)
                Spacer(Modifier.size(8.dp))
                OutlinedButton(
                    onClick = onManual,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                    shape = ButtonDefaults.shape,
                    content = manualInputLambda,
                )
            } else {
                PrimaryButton(
                    text = "Подтвердить адрес",
                    onClick = { (pin as? PinAddress.Found)?.let { onConfirm(it.address) } },
                    enabled = pin is PinAddress.Found,
                    loading = pin == PinAddress.Resolving,
                )
            }
        }
    }
}

/**
 * Creates one MapView per composition, forwards the host lifecycle to it, configures the map once
 * it is ready and only then hands it to onReady.
 */
@Composable
private fun MapLibreView(onReady: (MapLibreMap) -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val mapView = remember {
        // MapLibre has to be initialised with a context before a MapView is created; both run only
        // once, because they are inside remember.
        MapLibre.getInstance(context)
        // onCreate gets no saved state, so camera position is not restored from a saved instance
        // and the start point sets it instead.
        MapView(context).apply { onCreate(null) }
    }
    // Only start, resume, pause and stop are forwarded; other events fall to the empty branch. The
    // observer and view go into the disposal result that runs when the effect ends.
    DisposableEffect(lifecycle, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        MapViewDisposable(lifecycle, observer, mapView)
    }
    LaunchedEffect(mapView) {
        // The callback runs once the map is ready. Settings, fallback camera and style are applied
        // before onReady, so the caller's own camera move replaces the fallback position.
        mapView.getMapAsync { m ->
            // Запрещаем вращение и наклон карты жестами — ось карты фиксирована на север.
            m.uiSettings.isRotateGesturesEnabled = false
            // With rotation and tilt off, every camera change is pan or zoom, which matches the
            // north-up pin model.
            m.uiSettings.isTiltGesturesEnabled = false
            // Своя атрибуция ниже — встроенные компас, логотип и атрибуцию не показываем.
            m.uiSettings.isCompassEnabled = false
            m.uiSettings.isLogoEnabled = false
            m.uiSettings.isAttributionEnabled = false
            // Стартовая камера по умолчанию, пока не известна начальная точка.
            m.cameraPosition = CameraPosition.Builder()
                .target(LatLng(MapDefaults.FALLBACK.latitude, MapDefaults.FALLBACK.longitude))
                .zoom(MapDefaults.FALLBACK.zoom)
                .build()
            // Стиль карты OpenFreeMap (см. [MAP_STYLE_URL]).
            m.setStyle(Style.Builder().fromUri(MAP_STYLE_URL))
            onReady(m)
        }
    }
    // The factory returns the remembered instance, so recomposition reuses the same view instead
    // of building a new map.
    AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
}

/**
 * This style URI is loaded by setStyle in MapLibreView, and the attribution label in
 * AddressMapScreen credits the same sources.
 */
private const val MAP_STYLE_URL = "https://tiles.openfreemap.org/styles/liberty"
