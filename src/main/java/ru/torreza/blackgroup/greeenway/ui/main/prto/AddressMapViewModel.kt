package ru.torreza.blackgroup.greeenway.ui.main.prto

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.torreza.blackgroup.greeenway.core.location.LocationProvider
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoAddressDto
import ru.torreza.blackgroup.greeenway.data.repository.AddressRepository

/**
 * View-state for the map-pick address flow.
 *
 * State machine for the map pin:
 *   Moving → (camera idle, zoom ok) → Resolving → Found | NotFound | Failed
 *   Moving → (camera idle, zoom too far) → ZoomIn
 *   retry() re-runs the reverse lookup for the last idle point.
 *   Picking a search suggestion with coordinates → Found (no reverse call).
 *
 * Reverse geocoding is gated by zoom and debounced while the camera moves.
 */
@HiltViewModel
class AddressMapViewModel @Inject constructor(
    private val addresses: AddressRepository,
    private val location: LocationProvider,
) : ViewModel() {

    /** Whether the address service is available. */
    val serviceAvailable: Boolean get() = addresses.available

    // ---- observable state ----------------------------------------------------------------
    var pin: PinAddress by mutableStateOf(PinAddress.Moving)
        private set
    var query: String by mutableStateOf("")
        private set
    var suggestions: List<PrtoAddressDto> by mutableStateOf(emptyList())
        private set
    /** True while we ask for the current location. */
    var locating: Boolean by mutableStateOf(false)
        private set

    // ---- internals -----------------------------------------------------------------------
    private var resolveJob: Job? = null   // reverse geocoding, debounced
    private var suggestJob: Job? = null   // forward geocoding, debounced
    private var lastIdle: MapPoint? = null
    /** Set by [pickSuggestion] so the *next* idle keeps the chosen address
     *  instead of re-resolving. */
    private var keepOnNextIdle: PrtoAddressDto? = null

    // ---- map / pin -----------------------------------------------------------------------

    /** Reset to a clean state. */
    fun reset() {
        // Cancel both jobs first so a pending lookup cannot write pin or suggestions after the
        // reset.
        resolveJob?.cancel(); suggestJob?.cancel()
        pin = PinAddress.Moving; query = ""; suggestions = emptyList()
        keepOnNextIdle = null; lastIdle = null; locating = false
    }

    /** Where the map should start: the saved address's coords if known, else a
     *  forward lookup of its text, else device location, else the fallback centre. */
    suspend fun startPoint(initial: PrtoAddressDto?): MapPoint {
        if (initial?.latitude != null && initial.longitude != null) {
            return MapPoint(initial.latitude, initial.longitude)
        }
        // When this is true, initial is non-null, so the !! below cannot throw.
        if (!initial?.text.isNullOrBlank()) {
            // Only the first suggestion counts; a null or empty result falls through to device
            // location.
            val guess = addresses.suggest(initial!!.text)?.firstOrNull()
            if (guess?.latitude != null && guess.longitude != null) {
                return MapPoint(guess.latitude, guess.longitude)
            }
        }
        return currentPoint() ?: MapDefaults.FALLBACK
    }

    /** The current location fix, or null (no permission / no fix). */
    suspend fun currentPoint(): MapPoint? {
        if (!location.hasPermission()) return null
        // The finally clears locating even if currentFix throws or the coroutine is cancelled.
        locating = true
        return try {
            location.currentFix()?.let { MapPoint(it.latitude, it.longitude) }
        } finally {
            locating = false
        }
    }

    fun hasLocationPermission(): Boolean = location.hasPermission()

    fun isLocationEnabled(): Boolean = location.isLocationEnabled()

    /** The camera started moving — invalidate the address so we don't show stale text. */
    fun onMoveStarted() {
        // Clearing keepOnNextIdle means any move after a pick resolves afresh on the next idle.
        resolveJob?.cancel()
        keepOnNextIdle = null
        pin = PinAddress.Moving
    }

    /** The camera settled. Gate reverse-geocoding by zoom and resolve if zoomed enough. */
    fun onCameraIdle(latitude: Double, longitude: Double, zoom: Double) {
        resolveJob?.cancel()
        // Recorded before every branch so retry has a point even after ZoomIn or a kept pick.
        lastIdle = MapPoint(latitude, longitude, zoom)

        // A suggestion was just picked — keep that address, don't re-resolve.
        keepOnNextIdle?.let {
            keepOnNextIdle = null
            pin = PinAddress.Found(it)
            return
        }

        // Too far out to resolve — prompt the user to zoom in.
        if (zoom < MapDefaults.MIN_ADDRESS_ZOOM) {
            pin = PinAddress.ZoomIn
            return
        }

        pin = PinAddress.Resolving
        // Idles 100 ms apart cancel each other during the delay; only the last reaches reverse
        // after 350 ms.
        resolveJob = viewModelScope.launch {
            delay(RESOLVE_DEBOUNCE_MS) // debounce rapid idle events
            val result = addresses.reverse(latitude, longitude)
            // Success with no address is NotFound; a failed call is Failed, which retry can
            // re-run.
            if (result.isSuccess) {
                val dto = result.getOrNull()
                pin = if (dto != null) PinAddress.Found(dto) else PinAddress.NotFound
            } else {
                pin = PinAddress.Failed
            }
        }
    }

    /** Re-run the reverse lookup for the last idle point. */
    fun retry() {
        val p = lastIdle ?: return
        // Runs the full idle path, so the zoom gate and a pending kept pick apply again.
        onCameraIdle(p.latitude, p.longitude, p.zoom)
    }

    // ---- search --------------------------------------------------------------------------

    fun onQueryChange(text: String) {
        // The 200-char cap applies to the raw text, before trimming.
        query = text.take(MAX_QUERY_LENGTH)
        suggestJob?.cancel()
        val q = query.trim()
        // Example: "ab " trims to 2 chars, below 3, so the list clears with no request.
        if (q.length < MIN_QUERY) { suggestions = emptyList(); return }
        suggestJob = viewModelScope.launch {
            delay(SUGGEST_DEBOUNCE_MS) // debounce while typing
            suggestions = addresses.suggest(q) ?: emptyList()
        }
    }

    /** Choose a suggestion. Returns the point to jump to (if the service resolved it),
     *  otherwise fills the search box so the user can refine. */
    fun pickSuggestion(s: PrtoAddressDto): MapPoint? {
        // Cancel so a pending search cannot refill the list after the pick.
        suggestJob?.cancel()
        suggestions = emptyList()
        val lat = s.latitude; val lon = s.longitude
        return if (lat != null && lon != null) {
            query = ""
            resolveJob?.cancel()
            // The idle after the camera jumps to the returned point consumes this.
            keepOnNextIdle = s                 // don't reverse-geocode over the chosen address
            pin = PinAddress.Found(s)
            MapPoint(lat, lon)
        } else {
            // Fill the query with the partial text and refresh suggestions for it.
            query = s.text + " "
            onQueryChange(query)
            null
        }
    }

    fun clearQuery() {
        suggestJob?.cancel(); query = ""; suggestions = emptyList()
    }

    private companion object {
        const val MIN_QUERY = 3
        const val SUGGEST_DEBOUNCE_MS = 300L
        const val RESOLVE_DEBOUNCE_MS = 350L
        const val MAX_QUERY_LENGTH = 200
    }
}
