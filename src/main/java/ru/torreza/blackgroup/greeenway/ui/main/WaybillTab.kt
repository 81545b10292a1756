/*
 * Runs the waybill tab from local flags plus view-model state. A running exam session, a return
 * request or an open trip-parameters screen each replace the normal content and hide the bottom
 * bar; otherwise the tab shows an active waybill card, a block panel or a get-waybill card.
 * Getting a waybill goes getWaybill, then an optional one-time payment consent, then proceed,
 * which loads options and either opens the trip screen or calls start. start sends the request and
 * routes each server outcome into a notice, a block or a consent dialog; confirming a consent
 * dialog calls start again with the extra flag. The dialogs are drawn after the main column, each
 * shown while its own state is set.
 */
package ru.torreza.blackgroup.greeenway.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.LocationOff
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import ru.torreza.blackgroup.greeenway.data.remote.dto.InitiateWaybillRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.MedPointDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.PendingReturnDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.WaybillDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.WaybillOptionsDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.WaybillReadinessDto
import ru.torreza.blackgroup.greeenway.ui.components.AppDialog
import ru.torreza.blackgroup.greeenway.ui.components.PrimaryButton
import ru.torreza.blackgroup.greeenway.ui.components.ScreenHeader
import ru.torreza.blackgroup.greeenway.ui.main.waybill.AttemptKind
import ru.torreza.blackgroup.greeenway.ui.main.waybill.EplViewModel
import ru.torreza.blackgroup.greeenway.ui.main.waybill.ReturnScreen
import ru.torreza.blackgroup.greeenway.ui.main.waybill.TripParamsScreen
import ru.torreza.blackgroup.greeenway.ui.main.waybill.TripScreenState
import ru.torreza.blackgroup.greeenway.ui.main.waybill.TripSelection
import ru.torreza.blackgroup.greeenway.ui.main.waybill.WaybillHistoryViewModel
import ru.torreza.blackgroup.greeenway.ui.main.waybill.WaybillViewModel
import ru.torreza.blackgroup.greeenway.ui.procedure.MedExamResult
import ru.torreza.blackgroup.greeenway.ui.procedure.ProcedureHost
import ru.torreza.blackgroup.greeenway.ui.procedure.ProcedureMode
import ru.torreza.blackgroup.greeenway.ui.procedure.TechExamResult
import ru.torreza.blackgroup.greeenway.ui.util.formatMoney

/**
 * Состояние предложения покупки попытки для путевого листа [waybillId].
 */
internal data class AttemptPurchaseUi(
    val waybillId: String,
    val kind: AttemptKind,
    val price: String?,
    val missing: String?
)

/**
 * Captures me when it is built, so the waybill id and price come from the MeResponse that was
 * current when the card was composed.
 */
internal class BeginAttemptPurchaseAction(
    private val me: MeResponse,
    private val attemptPurchase: MutableState<AttemptPurchaseUi?>,
) {
    /**
     * Binds the MeResponse and attemptPurchase state once, so callers only supply the attempt
     * kind.
     */
    operator fun invoke(kind: AttemptKind) =
        beginAttemptPurchase(me, attemptPurchase, kind)
}

/** Предложить докупку попытки [kind] для открытого ПЛ по цене из его данных о покупках. */
internal fun beginAttemptPurchase(me: MeResponse, attemptPurchase: MutableState<AttemptPurchaseUi?>, kind: AttemptKind) {
    // Without an active waybill nothing is offered and the state is left unchanged.
    val waybill = me.activeWaybill ?: return
    // The price is chosen by kind from the waybill's purchase data. With no purchase data it is
    // null, and the dialog then shows a dash.
    val price = if (kind == AttemptKind.TECH) waybill.purchase?.techAttemptPrice else waybill.purchase?.medAttemptPrice
    // missing is null, so the dialog opens in its offer form rather than its insufficient-funds
    // form.
    attemptPurchase.value = AttemptPurchaseUi(waybill.id, kind, price, null)
}

/**
 * Only price must be given; missing defaults to null and beforeTrip to false.
 */
private data class OneTimeConsent(
    val price: String?,
    val missing: String? = null,
    val beforeTrip: Boolean = false,
)

/** Показывает экран рейса; при известном типе продукта подставляет сохранённый выбор. */
internal class ProceedToTripAction(
    private val options: WaybillOptionsDto,
    private val waybillVm: WaybillViewModel,
    private val tripScreen: MutableState<TripScreenState?>,
) {
    /**
     * invoke suspends, so the click handlers that use it launch it in the tab's coroutine scope
     * rather than calling it directly.
     */
    suspend operator fun invoke() {
        // A null productType skips the savedTripChoice lookup and leaves the choice null; the new
        // state replaces any trip screen already shown.
        tripScreen.value =
            TripScreenState(options, options.productType?.let { waybillVm.savedTripChoice(it) })
    }
}

/**
 * Remembered per view model in the session branch, so ProcedureHost receives the same method
 * reference across recompositions.
 */
internal class SubmitMedAction(private val waybillVm: WaybillViewModel) {
    /**
     * Suspends for as long as submitMed does and passes the progress callback through unchanged.
     */
    suspend operator fun invoke(result: MedExamResult, onProgress: (Float) -> Unit) =
        waybillVm.submitMed(result, onProgress)
}

/**
 * Remembered next to SubmitMedAction and keyed on the same view model.
 */
internal class SubmitTechAction(private val waybillVm: WaybillViewModel) {
    /**
     * Mirrors SubmitMedAction but routes a technical exam result to submitTech.
     */
    suspend operator fun invoke(result: TechExamResult, onProgress: (Float) -> Unit) =
        waybillVm.submitTech(result, onProgress)
}

/**
 * Delegates dismissing the pending return to the waybill view model.
 */
internal class WaybillDismissReturnAction(private val waybillVm: WaybillViewModel) {
    operator fun invoke() = waybillVm.dismissReturn()
}

/**
 * Used by the block panel's pending-return button, so the DTO it receives comes from the readiness
 * data.
 */
internal class WaybillOpenReturnAction(private val waybillVm: WaybillViewModel) {
    /**
     * Hands the pending return DTO to the view model unchanged.
     */
    operator fun invoke(dto: PendingReturnDto) = waybillVm.openReturn(dto)
}

/**
 * Уведомление по путевому листу: заголовок, текст и флаги дополнительных действий.
 */
private data class WaybillNoticeUi(
    val title: String,
    val message: String,
    val offerSubscription: Boolean = false,
    val reopenTrip: Boolean = false,
    val icon: (@Composable () -> Unit)? = null,
)

/** Внешний вид блока экрана — заголовок + описание + доп. действия. */
private data class WaybillBlockUi(
    val icon: ImageVector,
    val title: String,
    val description: String,
    /** Показать «Повторить». */
    val showRetry: Boolean = false,
    /** Показать точки. */
    val showPoints: Boolean = false,
    /** Показать кнопку «Связаться с поддержкой». */
    val showSupport: Boolean = false,
    /** Незавершённый возврат ПЛ, если есть. */
    val pendingReturn: PendingReturnDto? = null,
    /** Показать переход в ПРТО. */
    val openPrto: Boolean = false,
)

/**
 * Appended after the specific message when trip options fail to load.
 */
private const val NO_CONNECTION = "Нет соединения. Проверьте интернет и попробуйте снова."

/** Сумма из строки сервера («150.00») в рублях; без суммы — прочерк. */
private fun money(value: String?): String = value?.toBigDecimalOrNull()?.let(::formatMoney) ?: "—"

/**
 * Day.month.year with 24-hour time. Used for the expiry line, history rows and the daily-limit
 * reset time.
 */
private val DateTimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

/**
 * Null stays null, so callers can drop the whole line. A string that Instant.parse rejects is
 * returned unchanged instead of throwing, so the raw server value is shown. Parsed instants are
 * shown in the device's default zone.
 */
private fun dateTime(iso: String?): String? =
    iso?.let { runCatching { DateTimeFormat.format(Instant.parse(it).atZone(ZoneId.systemDefault())) }.getOrDefault(it) }

/**
 * Any status not listed is shown as the raw server string.
 */
private fun waybillStatusLabel(status: String): String = when (status) {
    "awaiting_exams" -> "Ожидает осмотров"
    "formed" -> "Оформлен"
    "closed" -> "Закрыт"
    else -> status
}

private fun examStatusLabel(status: String?): String = when (status) {
    // A missing exam and a draft both read as not passed. Any status other than draft, approved or
    // rejected reads as under review.
    null, "draft" -> "не пройден"
    "approved" -> "допущен"
    "rejected" -> "не допущен"
    else -> "на проверке"
}

/** Блок из готовности: незавершённый возврат, окно ПРТО или причина отказа сервера. */
private fun readinessBlock(readiness: WaybillReadinessDto?): WaybillBlockUi? {
    // With no readiness data yet there is no block, so the get-waybill card can show.
    val r = readiness ?: return null
    // A pending return is checked before the ready flag, so it blocks even when the server reports
    // ready.
    r.pendingReturn?.let {
        return WaybillBlockUi(Icons.Rounded.Speed, "Внесите данные возврата",
            "Укажите пробег и сфотографируйте приборную панель закрытого путевого листа: до этого новый не выдадут.", pendingReturn = it)
    }
    if (r.ready) return null
    // Message "A" with description "B" gives "A\nB", and a single present value is used alone.
    // When neither is present the join is blank and ifBlank puts in the default text.
    val text = listOfNotNull(r.message, r.description).joinToString("\n").ifBlank { "Путевой лист сейчас не может быть выдан." }
    // The status picks the action. A PRTO-window status opens the PRTO screen, a disabled vehicle
    // or carrier offers support, and any other status offers retry. Retry only re-reads readiness,
    // because no local block is set.
    return when (r.status) {
        "prto-window-required" -> WaybillBlockUi(Icons.Rounded.Schedule, "Укажите окно ПРТО", text, openPrto = true)
        "vehicle-disabled", "carrier-disabled" -> WaybillBlockUi(Icons.Rounded.Block, "Путевой лист недоступен", text, showSupport = true)
        else -> WaybillBlockUi(Icons.Rounded.Block, "Путевой лист недоступен", text, showRetry = true)
    }
}

/**
 * Вкладка «Путёвка»: готовность и причины блокировки, получение ПЛ (параметры рейса, согласия на
 * оплату, осмотры), открытый ПЛ (осмотры, ЭПЛ, докупка попыток, закрытие), возврат с линии и
 * история. Экраны подписки, ПРТО, поддержки и медпунктов открывает хост.
 */
@Composable
fun WaybillTab(
    me: MeResponse,
    medPoints: List<MedPointDto>?,
    onOpenSubscription: () -> Unit,
    onOpenPrto: () -> Unit,
    onOpenSupport: () -> Unit,
    onOpenPoints: () -> Unit,
    modifier: Modifier = Modifier,
    waybillVm: WaybillViewModel = hiltViewModel(),
    eplVm: EplViewModel = hiltViewModel(),
    historyVm: WaybillHistoryViewModel = hiltViewModel(),
) {
    // Used to launch ProceedToTripAction from plain callbacks that cannot suspend.
    val scope = rememberCoroutineScope()
    // Kept as MutableState objects rather than delegated vars, because the action classes receive
    // them and write them directly.
    val tripScreen = remember { mutableStateOf<TripScreenState?>(null) }
    val attemptPurchase = remember { mutableStateOf<AttemptPurchaseUi?>(null) }
    // A non-null value shows the one-time payment dialog; its missing field picks the offer form
    // or the insufficient-funds form.
    var consent by remember { mutableStateOf<OneTimeConsent?>(null) }
    var overageConsent by remember { mutableStateOf(false) }
    // Supplies only the overage dialog's text and is not cleared when that dialog closes.
    var overagePrice by remember { mutableStateOf<String?>(null) }
    // Only one notice shows at a time; a newer notice replaces one that is still open.
    var notice by remember { mutableStateOf<WaybillNoticeUi?>(null) }
    // Set only by start's failure callbacks. It outranks readiness-derived blocks and is cleared
    // at the start of getWaybill.
    var block by remember { mutableStateOf<WaybillBlockUi?>(null) }
    var confirmClose by remember { mutableStateOf(false) }
    // Выбор на экране рейса и согласие на разовую покупку живут до конца попытки получить ПЛ.
    var selection by remember { mutableStateOf<TripSelection?>(null) }
    // Turned into oneTimeAccept = true on every later start call in the same attempt, including
    // restarts after an overage consent.
    var oneTimeAccepted by remember { mutableStateOf(false) }
    // A non-null session or returnRequest switches the tab to that full-screen step.
    val session = waybillVm.session
    val returnRequest = waybillVm.returnRequest

    // Полноэкранные шаги (осмотры, рейс, возврат) прячут нижний бар.
    val bottomBar = LocalBottomBarVisible.current
    val fullScreen = session != null || tripScreen.value != null || returnRequest != null
    // Keyed on fullScreen. When it turns true the bar is hidden; when it turns false, the earlier
    // effect's onDispose shows the bar again. Leaving composition while in full screen also
    // restores the bar, and a run with false registers a dispose that does nothing.
    DisposableEffect(fullScreen) {
        if (fullScreen) bottomBar.value = false
        onDispose { if (fullScreen) bottomBar.value = true }
    }
    // Runs once when the tab enters composition. Later refreshes come from the finish callbacks:
    // procedure end, return submit and waybill close.
    LaunchedEffect(Unit) { waybillVm.refreshReadiness() }
    // Keyed on whether a subscription exists. The one-time price is fetched on entry without a
    // subscription, and again if the subscription later disappears.
    LaunchedEffect(me.subscription == null) { if (me.subscription == null) waybillVm.refreshOneTime() }
    // Keyed on the flag's value, so history loads whenever it becomes true; turning it off does
    // not clear the list.
    LaunchedEffect(me.waybillHistory?.enabled) { if (me.waybillHistory?.enabled == true) historyVm.load() }
    // Prefetches the EPL again whenever the active waybill id or its EPL revision changes. With no
    // active waybill the effect does nothing.
    LaunchedEffect(me.activeWaybill?.id, me.activeWaybill?.epl?.revision) { me.activeWaybill?.let(eplVm::prefetch) }

    // Builds the request from the trip selection when there is one, otherwise a bare request that
    // carries only the overage and one-time flags. Each outcome callback writes notice, block,
    // consent or the overage pair, and that state decides what the user sees next.
    fun start(acceptMedOverage: Boolean? = null) {
        // oneTime is true or null, never false, so the field stays unset until the user has agreed
        // to pay.
        val oneTime = if (oneTimeAccepted) true else null
        // Confirming overage calls start(acceptMedOverage = true) again with the same selection.
        // onOneTimeRequired builds a consent with beforeTrip false, so its confirm retries start
        // instead of reloading options. onOneTimeInsufficient turns a null shortfall into an empty
        // string, so missing is non-null and the dialog takes its insufficient-funds branch. A
        // trip refusal offers to change the trip only when the loaded options need trip
        // parameters.
        waybillVm.startFullProcedure(
            medPoints = medPoints,
            request = selection?.toRequest(acceptMedOverage, oneTime)
                ?: InitiateWaybillRequest(acceptMedOverage = acceptMedOverage, oneTimeAccept = oneTime),
            onAlreadyExists = { notice = WaybillNoticeUi("Путевой лист уже открыт", "Закройте текущий путевой лист, чтобы получить новый.") },
            onFormationDisabled = {
                block = WaybillBlockUi(Icons.Rounded.Block, "Выписка путевых листов отключена",
                    "Парк сейчас не выдаёт путевые листы. Обратитесь в поддержку.", showRetry = true, showSupport = true)
            },
            onNeedSubscription = { notice = WaybillNoticeUi("Нужна подписка", "Для выдачи путевого листа оформите подписку.", offerSubscription = true) },
            onOutsidePointsBlocked = {
                block = WaybillBlockUi(Icons.Rounded.LocationOff, "Вы вне зоны медпункта",
                    "Путевой лист выдаётся рядом с медпунктом. Подойдите к ближайшему и повторите.", showRetry = true, showPoints = true)
            },
            onLocationUnavailable = {
                block = WaybillBlockUi(Icons.Rounded.LocationOff, "Не удалось определить местоположение",
                    "Включите точную геолокацию и повторите рядом с медпунктом.", showRetry = true, showPoints = true)
            },
            onSubscriptionLimit = { notice = WaybillNoticeUi("Лимит подписки исчерпан", it, offerSubscription = true) },
            onDailyLimit = { message, resetAt ->
                val until = dateTime(resetAt)?.let { "\nНовый путевой лист можно будет получить после $it." }.orEmpty()
                notice = WaybillNoticeUi("Дневной лимит исчерпан", message + until, icon = MainScreenComposables.bedtimeIcon)
            },
            onServiceUnavailable = { title, message ->
                block = WaybillBlockUi(Icons.Rounded.CloudOff, title, message, showRetry = true, showSupport = true)
            },
            onMedOverageRequired = { price ->
                overagePrice = price
                overageConsent = true
            },
            onMedOverageInsufficient = { price, shortBy ->
                notice = WaybillNoticeUi("Недостаточно средств",
                    "Осмотр сверх пакета стоит ${money(price)}, на балансе не хватает ${money(shortBy)}.", offerSubscription = true)
            },
            onOneTimeRequired = { price -> consent = OneTimeConsent(price) },
            onOneTimeInsufficient = { price, missing -> consent = OneTimeConsent(price, missing ?: "") },
            onTripRefusal = { _, title, message ->
                notice = WaybillNoticeUi(title, message.orEmpty(), reopenTrip = waybillVm.options?.needsTripParams == true)
            },
            onError = { notice = WaybillNoticeUi("Путевой лист не выдан", it) },
        )
    }

    // A null result means loading failed and shows a notice. Options that need trip parameters
    // open the trip screen; otherwise start runs with whatever selection is current.
    fun proceed() = waybillVm.loadOptions { options ->
        when {
            options == null -> notice = WaybillNoticeUi("Путевой лист не выдан", "Не удалось загрузить параметры рейса. $NO_CONNECTION")
            // Launched because ProceedToTripAction suspends, while this lambda does not.
            options.needsTripParams -> scope.launch { ProceedToTripAction(options, waybillVm, tripScreen)() }
            else -> start()
        }
    }

    // Без подписки сначала спрашиваем согласие на разовую оплату, потом — рейс.
    fun getWaybill() {
        // Clears the local block and the previous attempt's selection and consent, so a retry from
        // a block panel starts over.
        block = null
        selection = null
        oneTimeAccepted = false
        // With a subscription the payment step is skipped. Without one, a known price opens the
        // consent dialog marked beforeTrip, whose confirm calls proceed; a null price goes
        // straight to proceed.
        if (me.subscription != null) proceed()
        else waybillVm.loadOneTimePrice { price -> if (price != null) consent = OneTimeConsent(price, beforeTrip = true) else proceed() }
    }

    Column(modifier.fillMaxSize()) {
        // Order matters: an exam session outranks a return request, which outranks the trip
        // screen. Only when none of these is set does the scrollable tab content show.
        when {
            session != null -> {
                val submitMed = remember(waybillVm) { SubmitMedAction(waybillVm) }
                val submitTech = remember(waybillVm) { SubmitTechAction(waybillVm) }
                // Both exit paths go to endProcedure, and the mode comes from the current session.
                ProcedureHost(
                    onSubmitMedReview = submitMed::invoke,
                    onSubmitTechReview = submitTech::invoke,
                    onTechExit = waybillVm::endProcedure,
                    onMedExit = waybillVm::endProcedure,
                    mode = session.mode,
                    mileagePolicy = waybillVm.mileagePolicy,
                )
                // The dispose runs when this branch leaves composition, that is whenever the
                // session stops being shown. Readiness and history are then refreshed after every
                // procedure.
                DisposableEffect(Unit) { onDispose { waybillVm.refreshReadiness(); historyVm.invalidate() } }
            }
            // onDone shows a notice only when the server returned a message, then refreshes
            // readiness and history. Errors go back to the screen through its own showError.
            returnRequest != null -> ReturnScreen(
                request = returnRequest,
                submitting = waybillVm.submittingReturn,
                onSubmit = { km, photos, showError ->
                    waybillVm.submitReturn(returnRequest, km, photos, onDone = { message ->
                        message?.let { notice = WaybillNoticeUi("Возврат с линии", it) }
                        waybillVm.refreshReadiness()
                        historyVm.invalidate()
                    }, onError = showError)
                },
                onClose = WaybillDismissReturnAction(waybillVm)::invoke,
            )
            tripScreen.value != null -> {
                // The non-null assertion holds because this branch is taken only when the same
                // value was non-null in this composition.
                val state = tripScreen.value!!
                // System back clears the trip screen just like onBack. The attempt's selection and
                // consent are kept.
                BackHandler { tripScreen.value = null }
                // vehicleTitle joins brand, model and plate with spaces and skips nulls. It is
                // null when there is no active vehicle.
                TripParamsScreen(
                    state = state,
                    vehicleTitle = me.activeVehicle?.let { v -> listOfNotNull(v.brand, v.model, v.licensePlate).joinToString(" ") },
                    onSubmit = { chosen, save ->
                        state.options.productType?.let {
                            // With a known product type, save stores the choice and an unchecked
                            // save forgets it; a null product type touches neither. The selection
                            // is then stored before start, so start builds its request from it,
                            // and later restarts after a consent reuse it.
                            if (save) waybillVm.saveTripChoice(it, chosen.transportKind, chosen.messageKind) else waybillVm.forgetTripChoice(it)
                        }
                        tripScreen.value = null
                        selection = chosen
                        start()
                    },
                    onBack = { tripScreen.value = null },
                )
            }
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                ScreenHeader("Путевой лист")
                val active = me.activeWaybill
                // Precedence: a block set by start, then the readiness block, then disabled EPL
                // formation. Any of these replaces the get-waybill card.
                val shownBlock = block ?: readinessBlock(waybillVm.readiness)
                    ?: if (me.eplFormation?.enabled == false) WaybillBlockUi(Icons.Rounded.Block, "Выписка путевых листов отключена",
                        "Парк сейчас не выдаёт путевые листы.", showSupport = true) else null
                when {
                    // An active waybill is shown even when a block exists, because this case is
                    // checked first.
                    active != null -> ActiveWaybillCard(
                        waybill = active,
                        closing = waybillVm.closing,
                        onOpenEpl = { eplVm.open(active) },
                        onContinue = {
                            val med = active.med?.takeIf { it.status == "draft" }?.id
                            val tech = active.photoControl?.takeIf { it.submittedAt == null }?.id
                            val mode = when {
                                // A draft medical exam plus an unsubmitted photo control gives
                                // FULL, only the medical exam gives MED_ONLY, and anything else
                                // gives TECH_ONLY. The button that calls this appears only when at
                                // least one of the two is pending.
                                med != null && tech != null -> ProcedureMode.FULL
                                med != null -> ProcedureMode.MED_ONLY
                                else -> ProcedureMode.TECH_ONLY
                            }
                            waybillVm.startReshoot(mode, med, tech, active.id)
                        },
                        onBuyAttempt = BeginAttemptPurchaseAction(me, attemptPurchase)::invoke,
                        onClose = { confirmClose = true },
                    )
                    // With a local block, retry reruns the whole getWaybill flow. With a readiness
                    // or formation block, it only refreshes readiness.
                    shownBlock != null -> BlockPanel(
                        block = shownBlock,
                        onRetry = { if (block != null) getWaybill() else waybillVm.refreshReadiness() },
                        onOpenPoints = onOpenPoints,
                        onOpenSupport = onOpenSupport,
                        onOpenPrto = onOpenPrto,
                        onOpenReturn = WaybillOpenReturnAction(waybillVm)::invoke,
                    )
                    else -> TabCard {
                        Text("Путевой лист не оформлен", color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(
                            "Перед выдачей вы пройдёте медосмотр и фотоконтроль автомобиля.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp,
                        )
                        // Shown only without a subscription and once the one-time price has
                        // loaded.
                        if (me.subscription == null && waybillVm.oneTimePrice != null) {
                            Text("Без подписки: разовый путевой лист за ${money(waybillVm.oneTimePrice)}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                        }
                        // The button shows its loading state while the view model's initiating
                        // flag is set.
                        PrimaryButton("Получить путевой лист", ::getWaybill, Modifier.fillMaxWidth(), loading = waybillVm.initiating)
                    }
                }
                // History appears below whichever card is shown, only when me enables it. Opening
                // an EPL from history goes straight to the EPL view model.
                if (me.waybillHistory?.enabled == true) History(historyVm, onOpenEpl = eplVm::open)
            }
        }
    }

    consent?.let { c ->
        if (c.missing != null) {
            // Confirming clears the consent and opens the subscription screen; the request is not
            // retried.
            AppDialog(
                title = "Недостаточно средств",
                message = "Разовый путевой лист стоит ${money(c.price)}, на балансе не хватает ${money(c.missing)}. " +
                    "Пополните баланс или оформите подписку.",
                confirmText = "Подписка",
                onConfirm = { consent = null; onOpenSubscription() },
                onDismiss = { consent = null },
            )
        } else {
            // Confirming clears the dialog and records consent. beforeTrip decides the next step:
            // proceed when consent was asked before options loaded, or start when the server asked
            // for it.
            AppDialog(
                title = "Разовый путевой лист",
                message = "Подписки нет. Оформить путевой лист разово за ${money(c.price)}? Сумма спишется с баланса.",
                confirmText = "Оплатить ${money(c.price)}",
                onConfirm = {
                    consent = null
                    oneTimeAccepted = true
                    if (c.beforeTrip) proceed() else start()
                },
                onDismiss = { consent = null },
            )
        }
    }
    if (overageConsent) {
        // Dismissing only hides the dialog, and the request is not repeated.
        AppDialog(
            title = "Осмотр сверх пакета",
            message = "Медосмотры по подписке закончились. Осмотр сверх пакета стоит ${money(overagePrice)} — списать с баланса?",
            confirmText = "Оплатить ${money(overagePrice)}",
            onConfirm = {
                overageConsent = false
                start(acceptMedOverage = true)
            },
            onDismiss = { overageConsent = false },
        )
    }
    notice?.let { n ->
        AppDialog(
            title = n.title,
            message = n.message,
            icon = n.icon,
            confirmText = when {
                // offerSubscription is checked first, so a notice with both flags acts as a
                // subscription prompt. With neither flag there is a single acknowledge button.
                n.offerSubscription -> "Подписка"
                n.reopenTrip -> "Изменить рейс"
                else -> "Понятно"
            },
            dismissText = "Закрыть",
            singleButton = !n.offerSubscription && !n.reopenTrip,
            onConfirm = {
                notice = null
                val options = waybillVm.options
                when {
                    n.offerSubscription -> onOpenSubscription()
                    // Reopening the trip screen needs loaded options. Without them, confirm only
                    // closes the notice.
                    n.reopenTrip && options != null -> scope.launch { ProceedToTripAction(options, waybillVm, tripScreen)() }
                }
            },
            onDismiss = { notice = null },
        )
    }
    attemptPurchase.value?.let { a ->
        val what = if (a.kind == AttemptKind.TECH) "фотоконтроля" else "медосмотра"
        // The insufficient-funds form only informs: both buttons just clear the state.
        if (a.missing != null) {
            AppDialog(
                title = "Недостаточно средств",
                message = "Попытка $what стоит ${money(a.price)}, на балансе не хватает ${money(a.missing)}.",
                confirmText = "Понятно",
                singleButton = true,
                onConfirm = { attemptPurchase.value = null },
                onDismiss = { attemptPurchase.value = null },
            )
        } else {
            // The confirm label shows progress while buyingAttempt is set. onInsufficient keeps
            // the dialog open but switches it to the insufficient form: it keeps the old price
            // when the server sends none, and it turns a null shortfall into an empty string so
            // missing becomes non-null.
            AppDialog(
                title = "Дополнительная попытка",
                message = "Ещё одна попытка $what стоит ${money(a.price)}. Сумма спишется с баланса.",
                confirmText = if (waybillVm.buyingAttempt) "Оплата…" else "Оплатить ${money(a.price)}",
                onConfirm = {
                    waybillVm.buyAttempt(
                        a.waybillId,
                        a.kind,
                        onBought = {
                            attemptPurchase.value = null
                            notice = WaybillNoticeUi("Попытка оплачена", "Пройдите ${if (a.kind == AttemptKind.TECH) "фотоконтроль" else "медосмотр"} ещё раз.")
                        },
                        onNotRequired = {
                            attemptPurchase.value = null
                            notice = WaybillNoticeUi("Попытка не нужна", "Дополнительная попытка $what уже не требуется.")
                        },
                        onInsufficient = { price, missing -> attemptPurchase.value = a.copy(price = price ?: a.price, missing = missing ?: "") },
                        onError = {
                            attemptPurchase.value = null
                            notice = WaybillNoticeUi("Попытка не оплачена", it)
                        },
                    )
                },
                onDismiss = { attemptPurchase.value = null },
            )
        }
    }
    if (confirmClose) {
        // Read when the dialog is composed. If there is no active waybill when the user confirms,
        // confirm only closes the dialog.
        val active = me.activeWaybill
        AppDialog(
            title = "Закрыть путевой лист?",
            message = "Путевой лист будет закрыт, рейс по нему завершится.",
            confirmText = "Закрыть",
            dismissText = "Отмена",
            destructive = true,
            onConfirm = {
                confirmClose = false
                active?.let {
                    // On success the EPL view is closed, history is invalidated and readiness is
                    // refreshed. A failure becomes a notice.
                    waybillVm.closeWaybill(it.id, onClosed = {
                        eplVm.close()
                        historyVm.invalidate()
                        waybillVm.refreshReadiness()
                    }, onError = { message -> notice = WaybillNoticeUi("Путевой лист не закрыт", message) })
                }
            },
            onDismiss = { confirmClose = false },
        )
    }
}

/**
 * Shared card container: full-width surface with 20dp rounded corners, 16dp padding and 8dp
 * spacing between children.
 */
@Composable
private fun TabCard(content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    }
}

/**
 * Each button depends on its own flag and they appear in a fixed order: return, PRTO, retry,
 * points, support. One block may show several of them.
 */
@Composable
private fun BlockPanel(
    block: WaybillBlockUi,
    onRetry: () -> Unit,
    onOpenPoints: () -> Unit,
    onOpenSupport: () -> Unit,
    onOpenPrto: () -> Unit,
    onOpenReturn: (PendingReturnDto) -> Unit,
) {
    TabCard {
        Icon(block.icon, contentDescription = null, modifier = Modifier.size(44.dp), tint = MaterialTheme.colorScheme.primary)
        Text(block.title, color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(block.description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, lineHeight = 20.sp)
        block.pendingReturn?.let { PrimaryButton("Внести данные возврата", { onOpenReturn(it) }, Modifier.fillMaxWidth()) }
        if (block.openPrto) PrimaryButton("Указать окно ПРТО", onOpenPrto, Modifier.fillMaxWidth())
        if (block.showRetry) PrimaryButton("Повторить", onRetry, Modifier.fillMaxWidth())
        if (block.showPoints) OutlinedButton(onOpenPoints, Modifier.fillMaxWidth()) { Text("Медпункты рядом") }
        if (block.showSupport) OutlinedButton(onOpenSupport, Modifier.fillMaxWidth()) { Text("Связаться с поддержкой") }
    }
}

/**
 * The title joins the numbered or plain heading with the plate. For example, seqNumber 12 without
 * a plate gives "Путевой лист №12".
 */
@Composable
private fun ActiveWaybillCard(
    waybill: WaybillDto,
    closing: Boolean,
    onOpenEpl: () -> Unit,
    onContinue: () -> Unit,
    onBuyAttempt: (AttemptKind) -> Unit,
    onClose: () -> Unit,
) {
    TabCard {
        Text(
            listOfNotNull(waybill.seqNumber?.let { "Путевой лист №$it" } ?: "Путевой лист", waybill.vehicle?.licensePlate).joinToString(", "),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(waybillStatusLabel(waybill.status), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
        Text("Медосмотр: ${examStatusLabel(waybill.med?.status)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text("Техосмотр: ${examStatusLabel(waybill.tech?.status)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        dateTime(waybill.expiresAt)?.let { Text("Действует до $it", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        val purchase = waybill.purchase
        // Needs status awaiting_exams plus either a draft medical exam or a photo control with no
        // submission time. A missing photo control counts as not pending.
        val awaitingExams = waybill.status == "awaiting_exams" &&
            (waybill.med?.status == "draft" || waybill.photoControl?.let { it.submittedAt == null } == true)
        if (waybill.epl?.ready == true) PrimaryButton("Открыть ЭПЛ", onOpenEpl, Modifier.fillMaxWidth())
        if (awaitingExams) PrimaryButton("Пройти осмотры", onContinue, Modifier.fillMaxWidth())
        // The attempt buttons follow the server's purchase flags, independent of awaitingExams.
        if (purchase?.medAttemptRequired == true) {
            OutlinedButton({ onBuyAttempt(AttemptKind.MED) }, Modifier.fillMaxWidth()) { Text("Ещё попытка медосмотра") }
        }
        if (purchase?.techAttemptRequired == true) {
            OutlinedButton({ onBuyAttempt(AttemptKind.TECH) }, Modifier.fillMaxWidth()) { Text("Ещё попытка фотоконтроля") }
        }
        // Disabled while closing is in progress, and the label switches to a progress text.
        OutlinedButton(onClose, Modifier.fillMaxWidth(), enabled = !closing) {
            Text(if (closing) "Закрываем…" else "Закрыть путевой лист")
        }
    }
}

@Composable
private fun History(historyVm: WaybillHistoryViewModel, onOpenEpl: (WaybillDto) -> Unit) {
    Text("История", Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onBackground, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    val items = historyVm.items
    when {
        // The spinner shows only before the first load. Once items exist, a reload keeps showing
        // them.
        items == null && historyVm.loading -> CircularProgressIndicator(Modifier.size(28.dp))
        // If items is still null after loading finishes, or is an empty list, the error text shows
        // when present, otherwise the empty-history text.
        items.isNullOrEmpty() -> Text(historyVm.error ?: "Путевых листов пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
        else -> items.forEach { waybill ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Description, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(waybill.seqNumber?.let { "№$it" } ?: "Путевой лист", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
                    // Creation time and status are joined with " · ". A missing or null creation
                    // time leaves only the status.
                    Text(
                        listOfNotNull(dateTime(waybill.createdAt), waybillStatusLabel(waybill.status)).joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                }
                // The EPL link appears only for waybills whose EPL is ready.
                if (waybill.epl?.ready == true) TextButton({ onOpenEpl(waybill) }) { Text("ЭПЛ") }
            }
        }
    }
}
