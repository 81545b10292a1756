/*
 * Moves the app from launch to the main screen and holds the driver's session while it runs.
 * start() checks for an update first, then resolveSession() checks the stored session against /me,
 * using the cached profile when offline. afterSignIn() then sends the driver to policy acceptance,
 * a forced PIN change, or the upload of staged exams, and enterMain() may stop at the permissions
 * screen. All UI state lives in one MutableStateFlow changed through copy. Private fields carry
 * the PINs, flags and jobs between steps, and viewModelScope coroutines do all network and file
 * work.
 */
package ru.torreza.blackgroup.greeenway.ui.auth

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.torreza.blackgroup.greeenway.core.location.LocationProvider
import ru.torreza.blackgroup.greeenway.core.logging.AppLog
import ru.torreza.blackgroup.greeenway.core.upload.ExamUploadManager
import ru.torreza.blackgroup.greeenway.data.remote.ApiException
import ru.torreza.blackgroup.greeenway.data.remote.NetworkException
import ru.torreza.blackgroup.greeenway.data.remote.dto.AppVersionDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.AutoRenewDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.PurchaseSubscriptionResponse
import ru.torreza.blackgroup.greeenway.data.repository.AddressRepository
import ru.torreza.blackgroup.greeenway.data.repository.AuthRepository
import ru.torreza.blackgroup.greeenway.data.repository.ChangeFieldInput
import ru.torreza.blackgroup.greeenway.data.repository.ChangePhotoInput
import ru.torreza.blackgroup.greeenway.ui.service.ServiceMessagesViewModel

/** Код версии этой сборки (его же пишет журнал запуска в GreenWayApp). */
private const val APP_VERSION_CODE = 135
/**
 * Internal so AuthScreen uses the same length for the dots and for enabling the buttons.
 */
internal const val PIN_LENGTH = 4

/**
 * Сессия водителя и переключение экранов верхнего уровня: запуск, обновление, вход, разрешения,
 * главный экран; данные /me, медпункты и позиция устройства для главного экрана.
 */
@HiltViewModel
class AuthViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: AuthRepository,
    private val locationProvider: LocationProvider,
    private val addressRepository: AddressRepository,
    private val uploadManager: ExamUploadManager,
) : ViewModel() {
    /**
     * Every change goes through MutableStateFlow.update, which applies each copy atomically even
     * when several coroutines write at once.
     */
    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    /** PIN, введённый при входе: он же текущий при обязательной смене PIN-кода. */
    private var loginPin: String? = null
    /**
     * Holds the new PIN between the NEW and CONFIRM steps; startPinChange clears it.
     */
    private var newPin: String? = null
    /**
     * Set by logoutAll. After a successful PIN change it sends the flow to logout() instead of
     * afterSignIn; toSignIn clears it.
     */
    private var logoutAfterPinChange = false
    /** Водитель уже ответил на запрос разрешений в этом запуске. */
    private var permissionsAnswered = false
    /**
     * Kept in memory only, so it is gone after a process restart. checkUpdate hides the prompt for
     * this code unless the check is forced or the update is required.
     */
    private var skippedVersionCode: Int? = null
    /**
     * Kept so a new upload run, toSignIn, or abortShippingResume can cancel the previous one.
     */
    private var shippingJob: Job? = null
    /**
     * Kept so loadMedPoints can skip a start while a load is still running.
     */
    private var medPointsJob: Job? = null

    /**
     * May be null, so every use below is null-safe.
     */
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Both overrides only flip isOnline for the default network; no other state changes.
        override fun onAvailable(network: Network) = _state.update { it.copy(isOnline = true) }
        override fun onLost(network: Network) = _state.update { it.copy(isOnline = false) }
    }

    init {
        // Seeds isOnline before the callback fires. If registration fails inside runCatching, this
        // first value is all the state ever gets.
        _state.update { it.copy(isOnline = connectivity?.activeNetwork != null) }
        runCatching { connectivity?.registerDefaultNetworkCallback(networkCallback) }
        // Launch order is update check, then session check.
        viewModelScope.launch { start() }
    }

    override fun onCleared() {
        // Unregisters the callback registered in init, so it does not outlive the view model.
        runCatching { connectivity?.unregisterNetworkCallback(networkCallback) }
    }

    private inline fun update(block: AuthUiState.() -> AuthUiState) = _state.update { it.block() }

    // --- запуск ---

    private suspend fun start() {
        // The cache is read only when a session is stored, so a signed-out launch never shows an
        // old profile.
        if (repository.hasStoredSession()) {
            // Профиль из кэша: экран обновления видит активный путевой лист ещё до ответа /me.
            val cached = repository.cachedMe()
            update { copy(me = cached) }
        } else {
            // Called only when no session is stored.
            repository.warmUpDeviceInfo()
        }
        // force = false, so a failed check is silent and a skipped version is not offered again.
        checkUpdate(force = false)
        // Обязательное обновление останавливает запуск на экране обновления.
        if (_state.value.updateRequired) return
        resolveSession()
    }

    /** Проверяет сохранённую сессию по /me; без сессии — экран входа. */
    private suspend fun resolveSession() {
        // With no tokens the driver goes straight to the phone stage, and /me is not called.
        if (!repository.hasStoredSession()) return toSignIn()
        // A successful fetch also clears serverUnreachable, removing any earlier offline-server
        // notice.
        val me = try {
            repository.fetchMe().also { update { copy(serverUnreachable = false) } }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that cancelling the scope is never shown to the driver
            // as a sign-in error.
            throw e
        } catch (e: Exception) {
            // 401 после неудачного обновления токена: сессия уже стёрта.
            if (!repository.hasStoredSession()) return toSignIn(AuthError("Сессия завершена", userText(e)))
            // serverUnreachable is set only while the device reports a network. A NetworkException
            // while offline counts as plain offline.
            if (e is NetworkException) update { copy(serverUnreachable = isOnline) }
            // Без сети работаем по профилю из кэша.
            _state.value.me ?: repository.cachedMe()
                ?: return update { copy(screen = AppScreen.AUTH, stage = AuthStage.RESTORE_FAILED, busy = false, message = userText(e)) }
        }
        // Runs with either the fresh profile or the cached one; both go through the same
        // branching.
        afterSignIn(me)
    }

    private fun afterSignIn(me: MeResponse) {
        // Clears the PIN so its digits don't carry into the next stage's keypad.
        update { copy(me = me, busy = false, message = null, pin = "") }
        when {
            // Order matters: policy first, then PIN change, then upload. acceptPolicy refetches
            // /me and comes back here, so a profile needing both still reaches the PIN change.
            me.mustAcceptPolicy -> update { copy(screen = AppScreen.AUTH, stage = AuthStage.POLICY) }
            me.mustChangePin -> startPinChange()
            else -> shipThenEnter()
        }
    }

    /** Экран входа с чистым состоянием; номер телефона и сведения об обновлении остаются. */
    private fun toSignIn(error: AuthError? = null) {
        // Forgets the sign-in PIN, so the next forced change asks for the current PIN first.
        loginPin = null
        logoutAfterPinChange = false
        // Stops any exam upload in progress; the staged folders stay on disk.
        shippingJob?.cancel()
        // Builds from defaults and copies only the listed fields. me becomes null, busy and
        // loggingOut become false, and watchServiceMessages sees the sign-out.
        update {
            AuthUiState(
                screen = if (updateRequired) AppScreen.UPDATE else AppScreen.AUTH,
                phone = phone,
                isOnline = isOnline,
                pendingUpdate = pendingUpdate,
                updateRequired = updateRequired,
                updatePrompt = updatePrompt,
                updatePromptRequired = updatePromptRequired,
                error = error,
            )
        }
    }

    private fun enterMain() {
        // The permissions screen appears only if the driver has not answered in this run and any
        // permission is missing.
        val gate = !permissionsAnswered && !permissionsGranted()
        // stage is reset to PHONE so a later return to AUTH does not reopen an old step.
        update { copy(screen = if (gate) AppScreen.PERMISSIONS else AppScreen.MAIN, stage = AuthStage.PHONE, busy = false, message = null) }
        // On the gated path, completePermissions loads med points and location later instead.
        if (!gate) onMainEntered()
    }

    private fun onMainEntered() {
        loadMedPoints(refresh = false)
        refreshDeviceLocation()
    }

    // --- вход ---

    fun onPhoneChanged(phone: String) = update { copy(phone = phone.filter { it.isDigit() || it == '+' }.take(16), message = null) }

    fun submitPhone() {
        // Example: "8 900 123-45-67" has 11 digits starting with 8 and is accepted; "900 12" is
        // rejected with the message.
        if (normalizedPhone(_state.value.phone) == null) return update { copy(message = "Введите номер телефона полностью") }
        update { copy(stage = AuthStage.PIN, pin = "", message = null) }
    }

    fun backToPhone() = update { copy(stage = AuthStage.PHONE, pin = "", message = null) }

    /**
     * Ignored while busy or once PIN_LENGTH digits are in; any key press clears the last message.
     */
    fun onPinDigit(digit: Char) = update { if (busy || pin.length >= PIN_LENGTH) this else copy(pin = pin + digit, message = null) }

    /**
     * dropLast on an empty PIN leaves it empty.
     */
    fun onPinBackspace() = update { copy(pin = pin.dropLast(1)) }

    fun login() {
        val s = _state.value
        val phone = normalizedPhone(s.phone)
        // Checks the same conditions as the button's enabled state, so a stale tap or a double tap
        // does nothing.
        if (s.busy || phone == null || s.pin.length != PIN_LENGTH) return
        update { copy(busy = true, message = null) }
        viewModelScope.launch {
            try {
                repository.login(phone, s.pin)
                // Saved only after login succeeds, so a forced PIN change can skip asking for the
                // current PIN.
                loginPin = s.pin
                // A failed /me lands in the catch below and shows its text, the same way a login
                // failure does.
                afterSignIn(repository.fetchMe())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Неверный PIN, блокировка входа и прочее — текстом сервера под клавиатурой.
                update { copy(busy = false, pin = "", message = userText(e)) }
            }
        }
    }

    /**
     * Runs through signedInStep, so a second tap while the request runs is ignored.
     */
    fun acceptPolicy() = signedInStep {
        repository.acceptPolicy()
        afterSignIn(repository.fetchMe())
    }

    /** Выход на всех устройствах: сначала смена PIN-кода, затем выход здесь. */
    fun logoutAll() {
        // Отдельного запроса в API нет: прочие сеансы сервер закрывает при смене PIN-кода.
        logoutAfterPinChange = true
        // Starts at NEW if a sign-in PIN is remembered, otherwise at CURRENT.
        startPinChange()
    }

    private fun startPinChange() {
        // Drops any half-entered new PIN from an earlier attempt.
        newPin = null
        update {
            copy(
                screen = AppScreen.AUTH,
                stage = AuthStage.CHANGE_PIN,
                pin = "",
                pinChangeStep = if (loginPin == null) PinChangeStep.CURRENT else PinChangeStep.NEW,
                busy = false,
                message = null,
            )
        }
    }

    /** Следующий шаг смены PIN-кода: текущий → новый → повтор, затем запрос на сервер. */
    fun submitNewPin() {
        // Runs on each press of the step button; nothing is sent to the server until CONFIRM
        // matches.
        val s = _state.value
        if (s.busy || s.pin.length != PIN_LENGTH) return
        when (s.pinChangeStep) {
            PinChangeStep.CURRENT -> {
                // The PIN typed here is used as the current PIN in the server call; it is not
                // checked until CONFIRM.
                loginPin = s.pin
                update { copy(pin = "", pinChangeStep = PinChangeStep.NEW) }
            }
            PinChangeStep.NEW -> {
                newPin = s.pin
                update { copy(pin = "", pinChangeStep = PinChangeStep.CONFIRM) }
            }
            // On mismatch the flow goes back to NEW and keeps loginPin, so the current PIN is not
            // asked again.
            PinChangeStep.CONFIRM -> if (s.pin != newPin) {
                update { copy(pin = "", pinChangeStep = PinChangeStep.NEW, message = "PIN-коды не совпадают. Введите новый PIN-код ещё раз.") }
            } else {
                // If loginPin is missing here, the flow restarts at the CURRENT step.
                val current = loginPin ?: return startPinChange()
                // Status "invalid-pin" clears loginPin and goes back to CURRENT. Any other error
                // goes back to NEW, and the server text is shown.
                signedInStep(onError = { e ->
                    val wrongCurrent = (e as? ApiException)?.status == "invalid-pin"
                    if (wrongCurrent) loginPin = null
                    copy(pin = "", pinChangeStep = if (wrongCurrent) PinChangeStep.CURRENT else PinChangeStep.NEW)
                }) {
                    repository.changePin(current, s.pin)
                    // Stores the new PIN as the current one, so a later change in this session
                    // starts at NEW.
                    loginPin = s.pin
                    // logout() ends in toSignIn; the other branch refetches /me, which may still
                    // require policy acceptance.
                    if (logoutAfterPinChange) logout() else afterSignIn(repository.fetchMe())
                }
            }
        }
    }

    /** Шаг входа с уже полученной сессией; ошибка — сообщением на экране входа. */
    private fun signedInStep(onError: AuthUiState.(Exception) -> AuthUiState = { this }, block: suspend () -> Unit) {
        // busy is reset only on error. On success, afterSignIn or toSignIn clears it.
        if (_state.value.busy) return
        update { copy(busy = true, message = null) }
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // onError runs first; busy and the server message are set last, so they always
                // override it.
                update { onError(e).copy(busy = false, message = userText(e)) }
            }
        }
    }

    /** Повторная проверка сохранённой сессии после сбоя. */
    fun retryLogin() {
        update { copy(busy = true, message = null) }
        // Each exit of resolveSession (afterSignIn, toSignIn, RESTORE_FAILED) resets busy.
        viewModelScope.launch { resolveSession() }
    }

    /** Забыть сохранённую сессию и войти заново. */
    fun resetSession() {
        viewModelScope.launch {
            // The session is cleared before the state is rebuilt, so resolveSession cannot find
            // old tokens.
            repository.clearSession()
            toSignIn()
        }
    }

    /** Вернуться к активному путевому листу, не закончив шаг входа. */
    fun backToWaybill() {
        // The stage step stays unfinished. Because enterMain sets the stage to PHONE, the server's
        // demand shows up again only on a later /me check.
        if (_state.value.me?.activeWaybill != null) enterMain()
    }

    fun openSupport() = update { copy(supportOpen = true) }

    fun closeSupport() = update { copy(supportOpen = false) }

    fun dismissError() = update { copy(error = null) }

    // --- неотправленные осмотры ---

    /** Папки осмотров, подготовленных к отправке (AuthRepository.stageMedExam/stagePhotoControl). */
    private fun stagedExams(): List<File> =
        File(context.filesDir, "exam_uploads").listFiles()?.filter { it.isDirectory }.orEmpty()

    /** Досылает осмотры, оставшиеся на устройстве, затем открывает главный экран. */
    private fun shipThenEnter() {
        val staged = stagedExams()
        // With nothing staged, the upload screen never appears.
        if (staged.isEmpty()) return enterMain()
        // Cancels a previous run, for example when dataLossBack restarts the upload.
        shippingJob?.cancel()
        update { copy(screen = AppScreen.AUTH, stage = AuthStage.SHIPPING, shippingProgress = 0f, busy = false, message = null) }
        shippingJob = viewModelScope.launch {
            // Exams upload one at a time, each keyed by its folder name, and progress is updated
            // through the upload callback.
            staged.forEachIndexed { i, dir ->
                val result = uploadManager.enqueueAndAwait(dir.name, dir) { p ->
                    update { copy(shippingProgress = (i + p) / staged.size) }
                }
                // The first failure stops the loop. That exam and every later one stay staged, and
                // the DATA_LOSS choices are shown.
                result.exceptionOrNull()?.let { e ->
                    AppLog.warn("axon-exam", "досылка осмотра ${dir.name} не удалась: ${e.javaClass.simpleName}")
                    return@launch update { copy(stage = AuthStage.DATA_LOSS, message = userText(e)) }
                }
            }
            // Reached only when every staged exam reported success.
            enterMain()
        }
    }

    /** Прервать досылку: осмотры остаются на устройстве до следующего входа. */
    fun abortShippingResume() {
        // After cancelling, waits for each staged upload to stop. Nothing is deleted, so the next
        // sign-in tries again.
        shippingJob?.cancel()
        viewModelScope.launch {
            stagedExams().forEach { uploadManager.cancelAndAwait(it.name) }
            enterMain()
        }
    }

    /** Удалить неотправленные осмотры и продолжить. */
    fun confirmDataLoss() {
        // Deletes every staged folder, including any that might upload later.
        stagedExams().forEach { it.deleteRecursively() }
        AppLog.data("неотправленные осмотры удалены водителем")
        enterMain()
    }

    /** Не удалять: попробовать отправить ещё раз. */
    fun dataLossBack() = shipThenEnter()

    // --- разрешения ---

    private fun permissionsGranted(): Boolean {
        // Location is checked through the provider. Notifications are required only on Android 13
        // (TIRAMISU) and later.
        fun granted(p: String) = ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED
        return locationProvider.hasPermission() && granted(Manifest.permission.CAMERA) &&
            granted(Manifest.permission.RECORD_AUDIO) &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(Manifest.permission.POST_NOTIFICATIONS))
    }

    /** Ответ на запрос разрешений получен (что выдано — не важно): дальше главный экран. */
    fun completePermissions() {
        // Set whatever the driver granted, so the gate does not come back in this run.
        permissionsAnswered = true
        update { copy(screen = AppScreen.MAIN) }
        onMainEntered()
    }

    fun onPermissionsSatisfied() = completePermissions()

    /** При возврате в приложение: разрешения отозваны, а запроса в этом запуске не было — запросить. */
    suspend fun ensurePermissionsGate() {
        // Only the main screen is switched back; sign-in and update screens are left as they are.
        if (_state.value.screen == AppScreen.MAIN && !permissionsAnswered && !permissionsGranted()) {
            update { copy(screen = AppScreen.PERMISSIONS) }
        }
    }

    // --- профиль и сессия ---

    fun reloadMe() {
        viewModelScope.launch { loadMe() }
    }

    /** Обновление «потянуть вниз» на главном экране. */
    fun refreshMe() {
        // Ignores a second pull while one is still running.
        if (_state.value.refreshing) return
        update { copy(refreshing = true) }
        viewModelScope.launch {
            try {
                loadMe()
            } finally {
                // The finally block also clears the indicator on cancellation or an unexpected
                // exception.
                update { copy(refreshing = false) }
            }
        }
    }

    private suspend fun loadMe() {
        // Does nothing before sign-in or while logout is in progress, so no refetch can race a
        // sign-out.
        if (_state.value.me == null || _state.value.loggingOut) return
        // Токены стёрты другим запросом (обновление сессии отклонено): вход заново.
        if (!repository.hasStoredSession()) return toSignIn(AuthError("Сессия завершена", "Сессия истекла. Войдите снова."))
        try {
            val me = repository.fetchMe()
            update { copy(me = me, serverUnreachable = false) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: NetworkException) {
            update { copy(serverUnreachable = isOnline) }
        } catch (e: ApiException) {
            // An API error counts only when it also cleared the stored session; otherwise the old
            // profile stays.
            if (!repository.hasStoredSession()) toSignIn(AuthError("Сессия завершена", e.userMessage))
        }
    }

    /** Пока realtime недоступен: заявки на изменение данных ждут проверки — перечитать /me. */
    fun pollVerificationStatus() {
        // Refetches only while the profile lists open change requests.
        if (_state.value.me?.openChangeRequests?.isNotEmpty() == true) reloadMe()
    }

    /** Сервер отозвал сессию (событие session.revoked). */
    fun onSessionRevoked() {
        viewModelScope.launch {
            // Local tokens are cleared without contacting the server, then the sign-in screen
            // shows the message.
            repository.clearSession()
            toSignIn(AuthError("Сеанс завершён", "Сеанс на этом устройстве завершён. Войдите снова."))
        }
    }

    fun logout() {
        // loggingOut is reset by the fresh state that toSignIn builds.
        if (_state.value.loggingOut) return
        update { copy(loggingOut = true) }
        viewModelScope.launch {
            try {
                repository.logout()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A server failure is only logged; the local sign-out still goes ahead.
                AppLog.warn("APP", "выход: ${e.javaClass.simpleName}")
            }
            toSignIn()
        }
    }

    /** Служебные сообщения следуют за сессией: при входе перечитываются, при выходе очищаются. */
    suspend fun watchServiceMessages(serviceMessagesVm: ServiceMessagesViewModel) {
        // distinctUntilChanged calls refresh or reset only on a change between signed-in and
        // signed-out. The collect suspends for as long as the caller's scope lives.
        state.map { it.me != null }.distinctUntilChanged().collect { signedIn ->
            if (signedIn) serviceMessagesVm.refresh() else serviceMessagesVm.reset()
        }
    }

    /**
     * When no profile is loaded, me stays null.
     */
    fun applyAutoRenew(autoRenew: AutoRenewDto) = update { copy(me = me?.copy(autoRenew = autoRenew)) }

    fun applySubscriptionPlan(response: PurchaseSubscriptionResponse) {
        update {
            // Fields missing in the purchase response keep their old values; reloadMe then brings
            // the full profile.
            copy(me = me?.let { it.copy(subscription = response.subscription ?: it.subscription, autoRenew = response.autoRenew ?: it.autoRenew) })
        }
        reloadMe()
    }

    // В API нет пополнения баланса: покупки оплачиваются только с уже имеющегося баланса.
    fun startSlotTopUp() = update { copy(error = TOP_UP_UNAVAILABLE) }

    /**
     * Same unavailable dialog as startSlotTopUp.
     */
    fun startChecksTopUp() = startSlotTopUp()

    /**
     * targetType "personal" is for driver data; savePtsChanges sends "vehicle".
     */
    fun saveDriverChanges(fields: List<ChangeFieldInput>, photos: List<ChangePhotoInput>, onSaved: () -> Unit = {}, onFailed: () -> Unit = {}) =
        submitChanges("personal", fields, photos, onSaved, onFailed)

    fun savePtsChanges(fields: List<ChangeFieldInput>, photos: List<ChangePhotoInput>, onSaved: () -> Unit = {}, onFailed: () -> Unit = {}) =
        submitChanges("vehicle", fields, photos, onSaved, onFailed)

    /** Заявка на изменение данных; причину отказа показывает диалог ошибки. */
    private fun submitChanges(
        targetType: String,
        fields: List<ChangeFieldInput>,
        photos: List<ChangePhotoInput>,
        onSaved: () -> Unit,
        onFailed: () -> Unit,
    ) {
        viewModelScope.launch {
            try {
                repository.submitChangeRequest(targetType, fields, photos)
                // onSaved runs before /me is refetched, so the caller can react without waiting
                // for the profile.
                onSaved()
                loadMe()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                update { copy(error = AuthError("Заявка не отправлена", userText(e))) }
                // onFailed runs after the error dialog state is set.
                onFailed()
            }
        }
    }

    // --- обновление приложения ---

    fun checkUpdateInBackground() {
        viewModelScope.launch { checkUpdate(force = false) }
    }

    /** Проверка по кнопке: предложение показывается, даже если эту версию пропускали. */
    fun forceCheckUpdate() {
        viewModelScope.launch { checkUpdate(force = true) }
    }

    private suspend fun checkUpdate(force: Boolean) {
        // A null result means the check failed; only a forced check tells the driver.
        val info = repository.checkAppUpdate(APP_VERSION_CODE)
        if (info == null) {
            if (force) update { copy(error = AuthError("Обновление", "Не удалось проверить обновления. Попробуйте позже.")) }
            return
        }
        val latest = info.latest
        // required counts only when a version is actually offered.
        val required = latest != null && info.required
        // Example: skipped 136, server offers 136 as optional: no prompt. Server offers 137, or
        // 136 with force or required: prompt. The UPDATE screen is forced only from SPLASH or
        // AUTH, so the main screen is not replaced.
        update {
            copy(
                pendingUpdate = latest,
                updateRequired = required,
                // Обязательное обновление до входа в приложение закрывает запуск и вход.
                screen = if (required && (screen == AppScreen.SPLASH || screen == AppScreen.AUTH)) AppScreen.UPDATE else screen,
                updatePrompt = latest?.takeIf { force || required || it.versionCode != skippedVersionCode },
                updatePromptRequired = required,
                error = if (force && latest == null) AuthError("Обновление", "У вас последняя версия приложения.") else error,
            )
        }
    }

    fun showUpdateScreen() {
        // Does nothing when no pending version is known.
        if (_state.value.pendingUpdate != null) update { copy(screen = AppScreen.UPDATE) }
    }

    /** Открывает загрузку версии; обязательное обновление остаётся на экране обновления. */
    fun startUpdate(version: AppVersionDto, mandatory: Boolean) {
        update {
            // An optional update closes the prompt and leaves the current screen; a mandatory one
            // stays on UPDATE.
            copy(updatePrompt = null, pendingUpdate = version, updateRequired = mandatory, screen = if (mandatory) AppScreen.UPDATE else screen)
        }
        // With no download URL nothing opens. If no app can handle the link, runCatching swallows
        // the error.
        version.downloadUrl?.let { url ->
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    /** «Пропустить эту версию»: предложение о ней больше не показывается. */
    fun skipUpdate() {
        // Remembers the prompt's version code, if any, before the prompt is cleared.
        skippedVersionCode = _state.value.updatePrompt?.versionCode
        dismissUpdatePrompt()
    }

    /** «Позже» в предложении: до следующей проверки. */
    fun dismissUpdatePrompt() = update { copy(updatePrompt = null) }

    /** «Позже» на экране необязательного обновления. */
    fun postponeUpdatePrompt() {
        dismissUpdatePrompt()
        // A signed-in driver goes back to main. Otherwise the session check runs, which may end on
        // sign-in.
        if (_state.value.me != null) update { copy(screen = AppScreen.MAIN) } else viewModelScope.launch { resolveSession() }
    }

    /** Обязательное обновление при активном путевом листе: открыть лист, обновление ждёт. */
    fun reopenWaybill() {
        // resolveSession does not re-check updates, so this leaves the UPDATE screen even while
        // updateRequired stays true.
        viewModelScope.launch { resolveSession() }
    }

    // --- медпункты и позиция ---

    fun retryMedPoints() = loadMedPoints(refresh = false)

    fun reloadMedPoints() = retryMedPoints()

    fun refreshMedPoints() = loadMedPoints(refresh = true)

    /** Сначала кэш, затем свежий список; без того и другого — ошибка с повтором. */
    private fun loadMedPoints(refresh: Boolean) {
        // If a load is already running, the new request, including a pull-to-refresh, is dropped.
        if (medPointsJob?.isActive == true) return
        medPointsJob = viewModelScope.launch {
            // The in-memory list comes first, then the stored cache. The loading indicator shows
            // only when neither exists.
            val cached = _state.value.medPoints ?: repository.cachedMedPoints()
            update { copy(medPoints = cached, medPointsLoading = cached == null, medPointsRefreshing = refresh) }
            val fresh = try {
                repository.fetchMedPoints()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // A failed fetch keeps the earlier list. If both are null, medPoints stays null and
            // loading is false, which is the retry state.
            update { copy(medPoints = fresh ?: medPoints, medPointsLoading = false, medPointsRefreshing = false) }
        }
    }

    fun refreshDeviceLocation() {
        viewModelScope.launch {
            // A null location keeps the last known position.
            locationProvider.current()?.let { location -> update { copy(deviceLocation = location) } }
        }
    }

    /** Адрес точки по координатам для [onResult]; null — не удалось определить. */
    fun resolveAddress(latitude: Double, longitude: Double, onResult: (String?) -> Unit) {
        // Any failure or a missing address calls onResult(null).
        viewModelScope.launch { onResult(addressRepository.reverse(latitude, longitude).getOrNull()?.text) }
    }

    private companion object {
        val TOP_UP_UNAVAILABLE = AuthError("Пополнение баланса", "Пополнить баланс из приложения нельзя.")

        /** +7XXXXXXXXXX из 10 цифр или из 11, начинающихся с 7 или 8; иначе null. */
        fun normalizedPhone(raw: String): String? {
            // Examples: "9001234567" gives "+79001234567"; "+7 (900) 123-45-67" has 11 digits
            // starting with 7 and gives the same.
            val digits = raw.filter(Char::isDigit)
            return when {
                digits.length == 10 -> "+7$digits"
                digits.length == 11 && (digits[0] == '7' || digits[0] == '8') -> "+7" + digits.drop(1)
                else -> null
            }
        }

        /**
         * Server errors show the server's own text. Network errors get a fixed hint. Anything else
         * shows its message or a generic line.
         */
        fun userText(e: Throwable): String = when (e) {
            is ApiException -> e.userMessage
            is NetworkException -> "Нет соединения. Проверьте интернет и попробуйте снова."
            else -> e.message ?: "Что-то пошло не так. Попробуйте ещё раз."
        }
    }
}
