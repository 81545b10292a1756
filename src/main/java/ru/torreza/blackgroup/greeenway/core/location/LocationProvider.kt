/*
 * Resolves the device's position as a single reading. It tries Google Play services first when
 * they are available and falls back to the Android platform providers otherwise. Both public
 * readers go through locate, which returns null without a location permission and then tries a
 * fresh fused reading, the fused last location, a fresh platform reading and a recent platform
 * last known location, in that order. The fused client, the LocationManager and the Play services
 * check are created lazily on first use and shared by later calls. Each fresh request is bounded
 * by a timeout and cancels its underlying request when its coroutine is cancelled.
 */
package ru.torreza.blackgroup.greeenway.core.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import ru.torreza.blackgroup.greeenway.core.logging.AppLog

@Singleton
class LocationProvider
@Inject
constructor(
    @ApplicationContext private val context: Context,
) {
    private val fused by lazy { LocationServices.getFusedLocationProviderClient(context) }
    private val locationManager by lazy { context.getSystemService(LocationManager::class.java) }
    // Evaluated once per instance, so the warning is logged at most once and the result is never
    // rechecked while this singleton lives.
    private val hasGoogleServices by lazy {
        val available =
            runCatching {
                // Any exception from the availability check counts as unavailable, so the platform
                // path is used.
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                    ConnectionResult.SUCCESS
            }.getOrDefault(false)
        if (!available) {
            AppLog.warn("APP", "сервисов Google нет: местоположение берём у системы")
        }
        available
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    // Either permission is enough to locate; whether the result is approximate is decided
    // separately by hasPreciseLocation.
    fun hasPermission(): Boolean =
        granted(Manifest.permission.ACCESS_FINE_LOCATION) ||
            granted(Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Включена ли в системе сама служба геолокации (отдельно от разрешений приложения). */
    fun isLocationEnabled(): Boolean {
        // getSystemService can yield null; location is then reported as disabled.
        val lm = locationManager ?: return false
        return runCatching { LocationManagerCompat.isLocationEnabled(lm) }.getOrDefault(false)
    }

    /** Выдано ли точное местоположение (иначе система сама отдаёт приблизительное). */
    fun hasPreciseLocation(): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

    // Keeps only the coordinates and drops accuracy and the approximate flag.
    suspend fun current(): DeviceLocation? =
        locate(DEFAULT_TIMEOUT_MS)?.let { DeviceLocation(it.latitude, it.longitude) }

    /**
     * Текущая позиция с ожиданием [timeoutMs] на попытку: сначала просим свежий замер, и только
     * когда он не пришёл — отдаём последний известный.
     */
    suspend fun currentFix(timeoutMs: Long = DEFAULT_TIMEOUT_MS): LocationFix? {
        val location = locate(timeoutMs) ?: return null
        return LocationFix(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else null,
            approximate = !hasPreciseLocation(),
        )
    }

    // A null fresh result falls through to the next source. With Play services and the default
    // timeout, a fused timeout and then a platform timeout can run back to back, so a call can
    // take about 30 s before it reaches the platform last known locations.
    private suspend fun locate(timeoutMs: Long): Location? {
        if (!hasPermission()) return null
        if (hasGoogleServices) {
            fusedCurrent(timeoutMs)?.let { return it }
            fusedLast()?.let { return it }
        }
        return platformCurrent(timeoutMs) ?: platformLast()
    }

    /** Свежий замер от сервисов Google; null, если не уложился в [timeoutMs] или запрос не удался. */
    @SuppressLint("MissingPermission")
    private suspend fun fusedCurrent(timeoutMs: Long): Location? =
        withTimeoutOrNull(timeoutMs) {
            // The requested priority follows the granted permission, so coarse-only apps never ask
            // for high accuracy.
            val priority =
                if (hasPreciseLocation()) {
                    Priority.PRIORITY_HIGH_ACCURACY
                } else {
                    Priority.PRIORITY_BALANCED_POWER_ACCURACY
                }
            // Both listeners resume, the failure listener with null, so the chain in locate
            // continues. When withTimeoutOrNull cancels this coroutine, the token is cancelled so
            // Play services drops the request.
            suspendCancellableCoroutine<Location?> { cont ->
                val cancel = CancellationTokenSource()
                fused
                    .getCurrentLocation(priority, cancel.token)
                    .addOnSuccessListener { cont.resume(it) }
                    .addOnFailureListener { cont.resume(null) }
                cont.invokeOnCancellation { cancel.cancel() }
            }
        }

    // There is no timeout here; it suspends until the lastLocation task completes.
    @SuppressLint("MissingPermission")
    private suspend fun fusedLast(): Location? =
        suspendCancellableCoroutine { cont ->
            fused
                .lastLocation
                .addOnSuccessListener { cont.resume(it) }
                .addOnFailureListener { cont.resume(null) }
        }

    /** Включённые провайдеры системы: gps — только при точном разрешении, network — всегда. */
    private fun platformProviders(): List<String> {
        val manager = locationManager ?: return emptyList()
        // With fine permission the list is gps then network. Providers that are disabled or whose
        // check throws are dropped, so the list can be empty.
        val order = if (hasPreciseLocation()) listOf("gps", "network") else listOf("network")
        return order.filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
    }

    /**
     * Системный запрос к провайдерам Android напрямую, минуя сервисы Google.
     *
     * Все разрешённые провайдеры опрашиваем разом и берём самый точный из полученных ответов.
     */
    private suspend fun platformCurrent(timeoutMs: Long): Location? {
        val manager = locationManager ?: return null
        return coroutineScope {
            // Every provider request starts at once, each with its own timeout, inside this scope.
            val perProvider =
                platformProviders().associateWith { provider ->
                    async { withTimeoutOrNull(timeoutMs) { platformSingle(manager, provider) } }
                }
            val network = perProvider["network"]
            val gps = perProvider["gps"]
            // Сеть ответила — GPS берём, только если он уже успел; иначе дожидаемся GPS.
            val fromNetwork = network?.await()
            // Example: if network answers at 2 s while gps is still pending, gps is ignored and
            // cancelled. If network yields null or is absent, this waits for gps up to its own
            // timeout.
            val fromGps =
                if (fromNetwork == null) gps?.await() else gps?.takeIf { it.isCompleted }?.await()
            // Cancelling the pending gps job lets coroutineScope return without waiting for it.
            gps?.cancel()
            // The smallest accuracy radius wins, and a fix without accuracy ranks last. For
            // example, gps at 5 m beats network at 30 m.
            listOfNotNull(fromGps, fromNetwork)
                .minByOrNull { if (it.hasAccuracy()) it.accuracy else Float.MAX_VALUE }
        }
    }

    /** Разовый запрос к одному провайдеру; если запрос не удалось начать — null. */
    @SuppressLint("MissingPermission")
    private suspend fun platformSingle(
        manager: LocationManager,
        provider: String,
    ): Location? =
        suspendCancellableCoroutine { cont ->
            val signal = CancellationSignal()
            // The isActive checks avoid resuming after cancellation; a null delivered by the
            // callback passes through as null.
            try {
                LocationManagerCompat.getCurrentLocation(
                    manager,
                    provider,
                    signal,
                    ContextCompat.getMainExecutor(context),
                ) { if (cont.isActive) cont.resume(it) }
            } catch (t: Throwable) {
                // Запрос не запустился — отвечаем null.
                if (cont.isActive) cont.resume(null)
            }
            // Runs on timeout or on gps?.cancel() and stops the platform request.
            cont.invokeOnCancellation { signal.cancel() }
        }

    /** Последняя пойманная прошивкой позиция — только как крайний случай после [platformCurrent]. */
    @SuppressLint("MissingPermission")
    private fun platformLast(): Location? {
        val manager = locationManager ?: return null
        // Wall-clock time is compared with Location.time.
        val now = System.currentTimeMillis()
        // Example: a fix 12 minutes old is excluded by the 10-minute limit. Among the remaining
        // fixes, the newest by time wins whatever its accuracy.
        return platformProviders()
            .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
            .filter { now - it.time <= MAX_LAST_AGE_MS }
            .maxByOrNull { it.time }
    }

    companion object {
        /**
         * Applies per attempt, not to the whole locate chain.
         */
        private const val DEFAULT_TIMEOUT_MS = 15_000L

        // Последние известные позиции старше этого не берутся.
        private const val MAX_LAST_AGE_MS = 10 * 60_000L
    }
}
