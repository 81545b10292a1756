/*
 * Drives a driver's waybill from the screen: loading trip options and prices, starting a waybill
 * after readiness and geofence checks, closing it, filing a return from the line, buying extra
 * exam attempts, and uploading the medical exam and photo control. Each action runs in
 * viewModelScope, holds a Compose state flag such as initiating, closing, buyingAttempt or
 * submittingReturn while it runs, and reports outcomes through callbacks instead of throwing. A
 * successful start fills session, which submitMed and submitTech read for their exam ids, and
 * endProcedure or reset clear it. Server refusals arrive as ApiException and are routed by HTTP
 * code plus status string against the status sets declared above the class.
 */
package ru.torreza.blackgroup.greeenway.ui.main.waybill

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.launch
import ru.torreza.blackgroup.greeenway.core.geo.GeoEvent
import ru.torreza.blackgroup.greeenway.core.geo.GeoLogger
import ru.torreza.blackgroup.greeenway.core.location.LocationProvider
import ru.torreza.blackgroup.greeenway.core.location.distanceTo
import ru.torreza.blackgroup.greeenway.core.logging.AppLog
import ru.torreza.blackgroup.greeenway.core.settings.SavedTripChoice
import ru.torreza.blackgroup.greeenway.core.settings.SettingsStore
import ru.torreza.blackgroup.greeenway.core.upload.ExamUploadManager
import ru.torreza.blackgroup.greeenway.data.remote.ApiException
import ru.torreza.blackgroup.greeenway.data.remote.NetworkException
import ru.torreza.blackgroup.greeenway.data.remote.dto.InitiateWaybillRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.MedPointDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.MileagePolicyDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.PendingReturnDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.WaybillOptionsDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.WaybillReadinessDto
import ru.torreza.blackgroup.greeenway.data.repository.AuthRepository
import ru.torreza.blackgroup.greeenway.ui.procedure.MedExamResult
import ru.torreza.blackgroup.greeenway.ui.procedure.ProcedureMode
import ru.torreza.blackgroup.greeenway.ui.procedure.TechExamResult

/**
 * Radius checkGeo uses for a medical point whose radiusM is null: with no radius, a point 150 away
 * by distanceTo counts as inside and one 250 away does not.
 */
private const val DEFAULT_POINT_RADIUS_M = 200.0

/** Статусы, при которых формирование ПЛ заблокировано. */
private val FORMATION_BLOCK_STATUSES = setOf(
    "epl-formation-disabled",   // выписка ПЛ отключена
    "branch-unavailable",       // филиал недоступен
    "branch-disabled",          // филиал отключён
)

/**
 * When a 403 start refusal carries one of these statuses, startFullProcedure calls
 * onSubscriptionLimit with the server description, or with userMessage if there is none.
 */
private val SUBSCRIPTION_LIMIT_STATUSES = setOf(
    "med-limit-reached",        // медицинские осмотры закончились
    "tech-limit-reached",       // техосмотры закончились
)

/**
 * Matched only for code 422 in startFullProcedure and routed to onServiceUnavailable, with
 * userMessage as the title and the description, falling back to userMessage, as the text.
 */
private val SERVICE_UNAVAILABLE_STATUSES = setOf(
    "medcenter-unavailable",    // медцентр недоступен
    "issuing-paused",           // выдача приостановлена
)

/**
 * A 422 with one of these statuses, or with no status at all, makes startFullProcedure re-run
 * refreshReadiness instead of calling any callback, so the readiness state is refreshed from the
 * server.
 */
private val PROFILE_STATUSES = setOf(
    "waybill-profile-incomplete",   // профиль для ПЛ не заполнен
    "vehicle-disabled",
    "carrier-disabled",
    "prto-window-required",         // требуется окно ПРТО
)

/** HTTP-коды отказа в выдаче ПЛ. */
private val REFUSAL_CODES = setOf(403, 409, 422)

/** Возврат ПЛ уже подан или не требуется. */
private val RETURN_CLOSED_STATUSES = setOf(
    "return-already-submitted",
    "return-not-required",
)

/** Статусы, связанные с рейсовыми параметрами. */
private val TRIP_STATUSES = setOf(
    "trip-params-required",     // требуются рейсовые параметры
    "trip-params-invalid",      // рейсовые параметры некорректны
    "trailer-busy",             // прицеп занят
)

/** Текст экрана отказа: заголовок и причина. */
private fun ApiException.refusalTexts(): Pair<String, String> {
    // With a description, userMessage becomes the title and the description the reason; without
    // one, a fixed "waybill not issued" title is used and userMessage becomes the reason.
    val text = description
    return if (text != null) Pair(userMessage, text)
    else Pair("Путевой лист не выдан", userMessage)
}

/** Итог проверки геозоны перед стартом ПЛ. */
private enum class GeoCheck { INSIDE, OUTSIDE, UNKNOWN }

/**
 * ViewModel путевого листа: запуск и закрытие ПЛ, загрузка параметров
 * оформления, докупка попыток, возврат с линии, сессия текущей процедуры
 * и отправка осмотров водителя.
 */
@HiltViewModel
class WaybillViewModel @Inject constructor(
    private val repository: AuthRepository,
    private val uploadManager: ExamUploadManager,
    private val locationProvider: LocationProvider,
    private val settings: SettingsStore,
    private val geoLogger: GeoLogger,
) : ViewModel() {

    /**
     * Procedure in progress, holding the medical exam, photo control and waybill ids; while
     * non-null it blocks new starts and option loads, and while null submitMed and submitTech fail
     * at once.
     */
    var session: ProcedureSession? by mutableStateOf(null)
        private set

    /** Идёт запуск ПЛ или загрузка его параметров. */
    var initiating by mutableStateOf(false)
        private set
    /**
     * True while closeWaybill's request runs; a second close call during that time returns at
     * once.
     */
    var closing by mutableStateOf(false)
        private set
    /**
     * Last readiness answer from the server, written by startFullProcedure and refreshReadiness; a
     * failed refresh keeps the previous value.
     */
    var readiness: WaybillReadinessDto? by mutableStateOf(null)
        private set
    /**
     * Trip options from the last successful loadOptions; a failed load keeps the old value.
     */
    var options: WaybillOptionsDto? by mutableStateOf(null)
        private set
    /**
     * Cached one-time purchase price; loadOneTimePrice falls back to it when a fetch fails.
     */
    var oneTimePrice: String? by mutableStateOf(null)
        private set

    /** Идёт докупка попытки осмотра. */
    var buyingAttempt by mutableStateOf(false)
        private set
    /**
     * A non-null value means the return form should be shown; set by openReturn, by closeWaybill,
     * or by a 422 "return-data-required" start refusal, and cleared once the return is submitted
     * or no longer needed.
     */
    var returnRequest: PendingReturnDto? by mutableStateOf(null)
        private set
    var submittingReturn by mutableStateOf(false)
        private set
    /**
     * Fetched after a procedure with photo control begins; stays null if the fetch fails.
     */
    var mileagePolicy: MileagePolicyDto? by mutableStateOf(null)
        private set

    /** Загрузить параметры оформления ПЛ. */
    fun loadOptions(onLoaded: (WaybillOptionsDto?) -> Unit) {
        // Shares the initiating flag with loadOneTimePrice and startFullProcedure, so only one of
        // them runs at a time and none runs during a procedure.
        if (initiating || session != null) return
        viewModelScope.launch {
            initiating = true
            val loaded = try {
                repository.fetchWaybillOptions()
            } catch (e: ApiException) {
                AppLog.warn("DATA", "параметры рейса не загрузились: ${e.code}")
                null
            } catch (_: NetworkException) {
                null
            } finally {
                initiating = false
            }
            // Only a successful load replaces options, but the callback gets the raw result, which
            // is null on an API or network failure.
            if (loaded != null) options = loaded
            onLoaded(loaded)
        }
    }

    /** Сохранённый выбор транспорта и сообщения для вида заявки. */
    suspend fun savedTripChoice(productType: String): SavedTripChoice? =
        runCatching { settings.savedTripChoice(productType) }.getOrNull()

    /**
     * Fire-and-forget: any storage failure is swallowed by runCatching and the caller is not told.
     */
    fun saveTripChoice(productType: String, transportKind: String?, messageKind: String?) {
        viewModelScope.launch {
            runCatching { settings.saveTripChoice(productType, transportKind, messageKind) }
        }
    }

    /**
     * Same fire-and-forget handling as saveTripChoice.
     */
    fun forgetTripChoice(productType: String) {
        viewModelScope.launch {
            runCatching { settings.forgetTripChoice(productType) }
        }
    }

    /** Загрузить цену разовой покупки. */
    fun loadOneTimePrice(onLoaded: (String?) -> Unit) {
        if (initiating || session != null) return
        viewModelScope.launch {
            initiating = true
            val loaded = try {
                repository.fetchSubscriptionOptions()
            } catch (_: ApiException) {
                null
            } catch (_: NetworkException) {
                null
            } finally {
                initiating = false
            }
            // A successful fetch overwrites the cache even when oneTime is absent, setting it to
            // null; on failure the callback gets the cached price, so a stored "990" is still
            // returned when the network is down.
            if (loaded != null) oneTimePrice = loaded.oneTime?.price
            onLoaded(loaded?.oneTime?.price ?: oneTimePrice)
        }
    }

    /** Тихо обновить цену разовой в фоне, без спиннера и ошибок. */
    fun refreshOneTime() {
        // Does not touch initiating, so it can overlap other loads without blocking them; failures
        // keep the cached price.
        viewModelScope.launch {
            val loaded = try {
                repository.fetchSubscriptionOptions()
            } catch (_: ApiException) {
                null
            } catch (_: NetworkException) {
                null
            }
            if (loaded != null) oneTimePrice = loaded.oneTime?.price
        }
    }

    /** Докупка попытки осмотра для ПЛ. */
    fun buyAttempt(
        waybillId: String,
        kind: AttemptKind,
        onBought: () -> Unit,
        onNotRequired: () -> Unit,
        onInsufficient: (price: String?, missing: String?) -> Unit,
        onError: (String) -> Unit,
    ) {
        // One purchase at a time; the flag is set inside the coroutine and cleared in finally
        // whatever the outcome.
        if (buyingAttempt) return
        AppLog.data("докупка попытки: ${kind.name.lowercase(Locale.ROOT)}")
        viewModelScope.launch {
            buyingAttempt = true
            try {
                // The repository receives a boolean that is true for a technical attempt and false
                // for any other AttemptKind.
                repository.buyAttempt(waybillId, kind == AttemptKind.TECH)
                onBought()
            } catch (e: ApiException) {
                when {
                    // A 409 is split by status: "insufficient-funds" passes the price and missing
                    // amount, and any status ending in "-attempt-not-required" means no purchase
                    // was needed; everything else shows userMessage.
                    e.code == 409 && e.status == "insufficient-funds" ->
                        onInsufficient(e.price, e.missingAmount)
                    e.code == 409 && e.status?.endsWith("-attempt-not-required") == true ->
                        onNotRequired()
                    else -> onError(e.userMessage)
                }
            } catch (_: NetworkException) {
                onError("Нет соединения. Проверьте интернет и попробуйте снова.")
            } finally {
                buyingAttempt = false
            }
        }
    }

    fun openReturn(request: PendingReturnDto) {
        returnRequest = request
    }

    fun dismissReturn() {
        returnRequest = null
    }

    /** Отправка данных возврата с линии: пробег и фото. */
    fun submitReturn(
        request: PendingReturnDto,
        mileage: Int,
        photos: List<Uri>,
        onDone: (String?) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Blocks a second submission while a return upload is in flight.
        if (submittingReturn) return
        AppLog.data("возврат с линии: отправка (${photos.size} фото)")
        viewModelScope.launch {
            submittingReturn = true
            try {
                repository.submitReturn(request.waybillId, mileage, photos)
                returnRequest = null
                onDone(null)
            } catch (e: ApiException) {
                when {
                    // A 404, or a 409 saying the return is already submitted or not required,
                    // closes the form and passes the server text to onDone instead of treating it
                    // as an error.
                    e.code == 404 || (e.code == 409 && e.status in RETURN_CLOSED_STATUSES) -> {
                        // Возврат уже не нужен — закрываем форму с сообщением сервера.
                        returnRequest = null
                        onDone(e.userMessage)
                    }
                    e.code == 409 && e.status == "mileage-below-current" -> {
                        // The server sends the current mileage as a string; if it parses, the form
                        // stays open with startMileage raised to it, so startMileage 12000.0 and
                        // current "12500" give 12500.0, and a null startMileage counts as 0.0. If
                        // parsing fails, only userMessage is shown.
                        val current = e.current?.toDoubleOrNull()
                        if (current != null) {
                            returnRequest = request.copy(
                                startMileage = maxOf(request.startMileage ?: 0.0, current),
                            )
                            onError("Пробег не может быть меньше ${formatKmSpaced(current)} км")
                        } else {
                            onError(e.userMessage)
                        }
                    }
                    else -> onError(e.userMessage)
                }
            } catch (_: NetworkException) {
                onError("Нет соединения. Проверьте интернет и попробуйте снова.")
            } finally {
                submittingReturn = false
            }
        }
    }

    /** Сбросить сессию и все загруженные данные. */
    fun reset() {
        // Clears all loaded data and the initiating and closing flags; buyingAttempt and
        // submittingReturn are left to the finally blocks of their own coroutines.
        session = null
        options = null
        oneTimePrice = null
        returnRequest = null
        readiness = null
        initiating = false
        closing = false
        mileagePolicy = null
    }

    /** Тихо перепроверить готовность к оформлению ПЛ. */
    fun refreshReadiness() {
        viewModelScope.launch {
            // Failures are swallowed, so readiness keeps its previous value.
            runCatching { repository.checkWaybillReadiness() }
                .onSuccess { readiness = it }
        }
    }

    /** Запуск путевого листа: готовность, геозона и инициация. */
    fun startFullProcedure(
        medPoints: List<MedPointDto>?,
        request: InitiateWaybillRequest = InitiateWaybillRequest(),
        onAlreadyExists: () -> Unit,
        onFormationDisabled: () -> Unit,
        onNeedSubscription: () -> Unit,
        onOutsidePointsBlocked: () -> Unit,
        onLocationUnavailable: () -> Unit,
        onSubscriptionLimit: (String) -> Unit,
        onDailyLimit: (message: String, resetAt: String?) -> Unit,
        onServiceUnavailable: (title: String, message: String) -> Unit,
        /** Нужна покупка осмотра сверх пакета (требуется согласие). */
        onMedOverageRequired: (price: String?) -> Unit,
        /** Сверх пакета, но средств не хватает. */
        onMedOverageInsufficient: (price: String?, shortBy: String?) -> Unit,
        /** Требуется согласие на разовую покупку. */
        onOneTimeRequired: (price: String?) -> Unit,
        /** На разовую покупку не хватает средств. */
        onOneTimeInsufficient: (price: String?, missing: String?) -> Unit,
        /** Отказ сервера в старте рейса: статус, заголовок и текст. */
        onTripRefusal: (status: String, title: String, message: String?) -> Unit,
        /** Любая прочая ошибка (с понятным текстом). */
        onError: (String) -> Unit,
    ) {
        // Ignored while another start or load is running or a procedure is active.
        if (initiating || session != null) return
        AppLog.data(if (request.acceptMedOverage == true) "инициация ПЛ сверх пакета" else "инициация ПЛ")
        // Taken before launching, so the logged start time comes before any network call.
        val started = Instant.now()
        viewModelScope.launch {
            var pendingConsent = false
            var waybillId: String? = null
            initiating = true
            try {
                val ready = repository.checkWaybillReadiness()
                readiness = ready
                // When the server reports not ready, no callback fires; the stored readiness value
                // is the only result.
                val allow = if (ready.ready) {
                    val geo = checkGeo(medPoints)
                    // Being inside any point skips the server check; otherwise the server decides
                    // whether a start outside the points is allowed. If refused, OUTSIDE leads to
                    // onOutsidePointsBlocked, and UNKNOWN (no points, no precise location or no
                    // fix) leads to onLocationUnavailable.
                    val allow = geo == GeoCheck.INSIDE || repository.checkWaybillOutsidePoints().allowed
                    if (!allow) {
                        if (geo == GeoCheck.OUTSIDE) onOutsidePointsBlocked() else onLocationUnavailable()
                    }
                    allow
                } else {
                    false
                }
                if (allow) {
                    val response = repository.initiateWaybill(request)
                    waybillId = response.id
                    // The session is created only after initiateWaybill succeeds and carries both
                    // exam ids in FULL mode; the mileage policy is then fetched in a separate
                    // coroutine.
                    session = ProcedureSession(
                        medExamId = response.medExamId,
                        photoControlId = response.photoControlId,
                        mode = ProcedureMode.FULL,
                        waybillId = response.id,
                    )
                    AppLog.data("ПЛ инициирован (ДМО + фотоконтроль)")
                    loadMileagePolicy()
                }
            } catch (e: ApiException) {
                // Branch order matters because the first match wins. A 403 "trailer-busy" passes
                // every specific 403 check and lands in the TRIP_STATUSES branch. A 403 with no
                // status means no subscription, and a 409 with no status means the waybill already
                // exists.
                when {
                    e.code == 409 && e.status == null -> onAlreadyExists()
                    e.code == 403 && e.status in FORMATION_BLOCK_STATUSES -> onFormationDisabled()
                    e.code == 403 && e.status in SUBSCRIPTION_LIMIT_STATUSES ->
                        onSubscriptionLimit(e.description ?: e.userMessage)
                    e.code == 403 && e.status == "med-overage-required" -> {
                        // The server wants consent to an overage purchase; pendingConsent keeps
                        // the start out of the geo log until a later call, such as one with
                        // acceptMedOverage set, ends without another consent prompt.
                        pendingConsent = true
                        onMedOverageRequired(e.price)
                    }
                    e.code == 403 && e.status == "med-overage-insufficient-funds" -> {
                        onMedOverageInsufficient(e.price, e.shortBy)
                    }
                    e.code == 403 && e.status == "daily-limit-reached" ->
                        onDailyLimit(e.description ?: e.userMessage, e.resetAt)
                    e.code == 403 && e.status == "one-time-required" -> {
                        pendingConsent = true
                        onOneTimeRequired(e.oneTimePrice)
                    }
                    e.code == 403 && e.status == "one-time-insufficient-funds" -> {
                        onOneTimeInsufficient(e.oneTimePrice, e.missingAmount)
                    }
                    e.code == 403 && e.status.let { it == null || it == "no-subscription" } ->
                        onNeedSubscription()
                    e.code == 422 && e.status in SERVICE_UNAVAILABLE_STATUSES ->
                        onServiceUnavailable(e.userMessage, e.description ?: e.userMessage)
                    e.code == 422 && (e.status == null || e.status in PROFILE_STATUSES) -> {
                        // Профиль не готов — перезапрашиваем готовность.
                        refreshReadiness()
                    }
                    // The return form opens only when the refusal carries the pending return; a
                    // 422 "return-data-required" without it falls through to the generic refusal
                    // branch and onServiceUnavailable.
                    e.code == 422 && e.status == "return-data-required" && e.pendingReturn != null -> {
                        returnRequest = e.pendingReturn
                    }
                    e.code in REFUSAL_CODES && e.status in TRIP_STATUSES -> {
                        AppLog.warn("DATA", "старт ПЛ отклонён: ${e.status}" + (e.field?.let { " ($it)" } ?: ""))
                        val (title, message) = e.refusalTexts()
                        onTripRefusal(e.status ?: "", title, message)
                    }
                    // Any other 403, 409 or 422 that carries a status goes to the
                    // service-unavailable screen with the refusalTexts pair; everything left goes
                    // to onError with userMessage.
                    e.code in REFUSAL_CODES && e.status != null -> {
                        AppLog.warn("DATA", "старт ПЛ отклонён: ${e.status}")
                        val (title, message) = e.refusalTexts()
                        onServiceUnavailable(title, message)
                    }
                    else -> onError(e.userMessage)
                }
            } catch (_: NetworkException) {
                onError("Нет соединения. Проверьте интернет и попробуйте снова.")
            } finally {
                initiating = false
                // Пока ждём согласия пользователя, старт ПЛ не фиксируем.
                if (!pendingConsent) {
                    // Logged on success and failure alike, with waybillId still null when no
                    // waybill was created, using the time captured before the coroutine began.
                    geoLogger.record(GeoEvent.WAYBILL_START, waybillId, started)
                }
            }
        }
    }

    /** Проверка геозоны = точная геолокация + «внутри любой зоны МО». */
    private suspend fun checkGeo(medPoints: List<MedPointDto>?): GeoCheck {
        // Returns UNKNOWN rather than OUTSIDE when there is nothing to compare against, so
        // startFullProcedure reports location unavailable instead of being outside the points.
        if (medPoints.isNullOrEmpty()) return GeoCheck.UNKNOWN
        if (!locationProvider.hasPreciseLocation()) return GeoCheck.UNKNOWN
        val location = locationProvider.current() ?: return GeoCheck.UNKNOWN
        // Inside if any single point is within its own radius, or within 200.0 when its radiusM is
        // null.
        return if (medPoints.any { location.distanceTo(it.latitude, it.longitude) <= (it.radiusM ?: DEFAULT_POINT_RADIUS_M) }) {
            GeoCheck.INSIDE
        } else {
            GeoCheck.OUTSIDE
        }
    }

    /** Загрузить политику пробега для текущей процедуры. */
    private fun loadMileagePolicy() {
        viewModelScope.launch {
            // A failure leaves the policy null instead of raising an error.
            mileagePolicy = runCatching { repository.fetchMileagePolicy() }.getOrNull()
        }
    }

    /**
     * Досдача осмотра: сессия создаётся только если её ещё нет, чтобы не
     * перезаписать данные текущей процедуры.
     */
    fun startReshoot(
        mode: ProcedureMode,
        medExamId: String?,
        photoControlId: String?,
        waybillId: String? = null,
    ) {
        // An existing session wins: a reshoot during an active procedure is ignored, so the
        // procedure's ids are not overwritten.
        if (session != null) return
        session = ProcedureSession(
            medExamId = medExamId,
            photoControlId = photoControlId,
            mode = mode,
            waybillId = waybillId,
        )
        // The mileage policy is fetched only when the reshoot includes photo control.
        if (photoControlId != null) loadMileagePolicy()
    }

    /** Завершить текущую процедуру. */
    fun endProcedure() {
        // Drops only the session; options, readiness and other loaded data stay for the next
        // start.
        session = null
    }

    /** Закрытие ПЛ. */
    fun closeWaybill(
        waybillId: String,
        onClosed: () -> Unit,
        onError: (String) -> Unit,
    ) {
        // The close event is written to the geo log before the request, so it is recorded even if
        // closing then fails.
        if (closing) return
        AppLog.data("закрытие ПЛ")
        geoLogger.record(GeoEvent.WAYBILL_CLOSE, waybillId)
        viewModelScope.launch {
            closing = true
            try {
                val closed = repository.closeWaybill(waybillId)
                AppLog.data("ПЛ закрыт")
                val returnData = closed.returnData
                // The return form opens only for a driver-mode return that is still pending and
                // was not skipped; the request is built from the closed waybill's id, number,
                // plate and close time.
                if (returnData != null &&
                    returnData.mode == "driver" &&
                    returnData.pending &&
                    returnData.skippedAt == null
                ) {
                    returnRequest = PendingReturnDto(
                        waybillId = closed.id,
                        seqNumber = closed.seqNumber,
                        licensePlate = closed.vehicle?.licensePlate,
                        closedAt = closed.closedAt,
                    )
                }
                onClosed()
            } catch (e: ApiException) {
                // The caller proceeds as on success, but no return form is prepared.
                if (e.code == 404 || e.code == 409) {
                    // Ответы 404 и 409 считаются закрытием, ошибку не показываем.
                    onClosed()
                } else {
                    onError(e.userMessage)
                }
            } catch (_: NetworkException) {
                onError("Нет соединения. Проверьте интернет и попробуйте снова.")
            } finally {
                closing = false
            }
        }
    }

    /** Отправить ДМО и дождаться загрузки; сбой — понятным текстом. */
    suspend fun submitMed(result: MedExamResult, onProgress: (Float) -> Unit = {}): Result<Unit> {
        // Without a session or a medical exam id the call fails at once and no upload is
        // attempted.
        val medExamId = session?.medExamId
            ?: return Result.failure(Exception("Осмотр недоступен. Начните процедуру заново."))
        AppLog.data("отправка ДМО")
        return try {
            // Новая попытка вытесняет незавершённую загрузку того же осмотра.
            uploadManager.cancelAndAwait(medExamId)
            val staged = repository.stageMedExam(
                medExamId,
                result.video,
                result.audioPcm,
                result.sampleRate,
                result.photos,
                result.complaints.orEmpty(),
            )
            // The final Result comes from the upload manager, which reports progress through
            // onProgress while the call waits.
            uploadManager.enqueueAndAwait(medExamId, staged, onProgress)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            // Server errors keep their userMessage; any other exception, including a staging
            // failure, becomes a generic preparation message.
            Result.failure(Exception(e.userMessage))
        } catch (_: Exception) {
            Result.failure(Exception("Не удалось подготовить данные осмотра. Попробуйте ещё раз."))
        }
    }

    /** Отправить фотоконтроль и дождаться загрузки; сбой — понятным текстом. */
    suspend fun submitTech(result: TechExamResult, onProgress: (Float) -> Unit = {}): Result<Unit> {
        // Same flow as submitMed, keyed by the photo control id instead of the medical exam id.
        val photoControlId = session?.photoControlId
            ?: return Result.failure(Exception("Фотоконтроль недоступен. Начните процедуру заново."))
        AppLog.data("отправка фотоконтроля")
        // The photo control event is logged before the upload, with the session's waybill id if
        // there is one, whatever the upload's outcome.
        geoLogger.record(GeoEvent.PHOTO_CONTROL, session?.waybillId)
        return try {
            // Аналогично ДМО: вытесняем незавершённую фоновую попытку.
            uploadManager.cancelAndAwait(photoControlId)
            val staged = repository.stagePhotoControl(
                photoControlId,
                result.photos,
                result.mileage,
            )
            uploadManager.enqueueAndAwait(photoControlId, staged, onProgress)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            Result.failure(Exception(e.userMessage))
        } catch (_: Exception) {
            Result.failure(Exception("Не удалось подготовить данные осмотра. Попробуйте ещё раз."))
        }
    }
}
