/*
 * Backs the subscription screen: it loads subscription terms, falls back to the tier catalog when
 * the terms endpoint answers 404, buys a term or a tier, and toggles auto-renewal through
 * AuthRepository. Loaded data, progress flags and error texts live in Compose state with private
 * setters, so the UI reads them and only these methods change them. Each operation runs in
 * viewModelScope, is gated by its own busy flag, and resets that flag in finally. Purchase and
 * auto-renew outcomes go to the caller's callbacks rather than into state, and both purchase paths
 * share one in-flight marker.
 */
package ru.torreza.blackgroup.greeenway.ui.main.subscription

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import ru.torreza.blackgroup.greeenway.core.logging.AppLog
import ru.torreza.blackgroup.greeenway.data.remote.ApiException
import ru.torreza.blackgroup.greeenway.data.remote.NetworkException
import ru.torreza.blackgroup.greeenway.data.remote.dto.AutoRenewDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.PurchaseSubscriptionResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.SubscriptionOptionsDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.SubscriptionTierDto
import ru.torreza.blackgroup.greeenway.data.repository.AuthRepository

/** 409 с этими статусами — покупка запрещена (парк недоступен, API отключено), а не нехватка средств. */
private val PURCHASE_BLOCKED_STATUSES = setOf(
    "branch-unavailable",               // филиал недоступен
    "branch-disabled",                  // филиал отключён
    ApiException.STATUS_API_DISABLED,   // мобильное API отключено администратором
)

/**
 * Hilt supplies the AuthRepository, and every method here sends its requests through it.
 */
@HiltViewModel
class SubscriptionViewModel @Inject constructor(
    private val repository: AuthRepository
) : ViewModel() {

    // Null means the tiers are not loaded yet; load treats any non-null list, even an empty one,
    // as cached and skips the request unless forced.
    var tiers by mutableStateOf<List<SubscriptionTierDto>?>(null)
        private set

    var loading by mutableStateOf(false)
        private set

    var loadError by mutableStateOf<String?>(null)
        private set

    // Non-null while a purchase runs: it holds the tier id for purchase or a days key for
    // purchaseTerm, so this one marker blocks both paths and the UI can tell which button is busy.
    var purchasingTierId by mutableStateOf<String?>(null)
        private set

    /** Сроки подписки, загруженные через [loadOptions]. */
    var options by mutableStateOf<SubscriptionOptionsDto?>(null)
        private set

    var optionsLoading by mutableStateOf(false)
        private set

    var optionsError by mutableStateOf<String?>(null)
        private set

    /** Нужно показать старый каталог тарифов (сроки вернули 404). */
    var legacyCatalog by mutableStateOf(false)
        private set

    /** Включение/выключение автопродления в процессе запроса. */
    var togglingAutoRenew by mutableStateOf(false)
        private set

    /**
     * Загрузить сроки подписки ({@link SubscriptionOptionsDto}).
     * При 404 показываем старый каталог ([load]), а не ошибку.
     */
    fun loadOptions() {
        if (optionsLoading) return
        // Clearing these before the request means the UI shows an empty, error-free state while
        // loading, and a legacy fallback from an earlier call does not linger.
        options = null
        optionsError = null
        legacyCatalog = false
        viewModelScope.launch {
            optionsLoading = true
            try {
                options = repository.fetchSubscriptionOptions()
            } catch (e: ApiException) {
                if (e.code == 404) {
                    AppLog.warn("DATA", "сроки подписки недоступны (404): старый каталог")
                    legacyCatalog = true
                    // Forcing is needed because tiers may already be cached, and a forced load
                    // clears them and refetches; if load is already running, this call returns
                    // without doing anything.
                    load(force = true) // старый каталог
                } else {
                    optionsError = e.userMessage
                }
            } catch (e: NetworkException) {
                optionsError = "Нет соединения. Проверьте интернет и попробуйте снова."
            } finally {
                optionsLoading = false
            }
        }
    }

    /**
     * Оплатить срок подписки. Тот же путь, что [purchase].
     * @param days — срок в днях.
     * @param onSuccess — оплата прошла.
     * @param onInsufficientFunds — прочий 409 (нет средств).
     * @param onAlreadyPurchased — 409 subscription-conflict.
     * @param onActive — 409 subscription-active.
     * @param onError — прочая ошибка/сеть; при 404 ещё и перезагружаются сроки.
     */
    fun purchaseTerm(
        days: Int,
        onSuccess: (PurchaseSubscriptionResponse) -> Unit,
        onInsufficientFunds: () -> Unit,
        onAlreadyPurchased: (String) -> Unit,
        onActive: (String) -> Unit,
        onError: (String) -> Unit,
    ) {
        if (purchasingTierId != null) return
        // For days = 30 the marker becomes "days:30"; the prefix marks the marker as a term
        // purchase rather than a tier id.
        val key = "days:$days"
        viewModelScope.launch {
            purchasingTierId = key
            try {
                val response = repository.purchaseSubscriptionTerm(days)
                onSuccess(response)
            } catch (e: ApiException) {
                // Branch order matters: the two named 409 statuses are checked first, then the
                // blocking ones, and only a 409 whose status matches none of them counts as
                // insufficient funds. For example, a 409 with "branch-disabled" goes to onError,
                // not onInsufficientFunds.
                when {
                    e.code == 409 && e.status == "subscription-conflict" ->
                        onAlreadyPurchased(e.userMessage)
                    e.code == 409 && e.status == "subscription-active" ->
                        onActive(e.userMessage)
                    // 409 с блокирующим статусом — не путаем с нехваткой средств.
                    e.code == 409 && e.status in PURCHASE_BLOCKED_STATUSES ->
                        onError(e.userMessage)
                    e.code == 409 -> onInsufficientFunds()
                    e.code == 404 -> {
                        onError("Подписка для вашего парка сейчас недоступна. Обновили данные.")
                        // Reloading clears the terms on screen; if the terms endpoint now also
                        // returns 404, loadOptions switches to the legacy tier catalog.
                        loadOptions()
                    }
                    else -> onError(e.userMessage)
                }
            } catch (e: NetworkException) {
                onError("Нет соединения. Проверьте интернет и попробуйте снова.")
            } finally {
                // The marker is cleared only after the callback has run, so a callback that starts
                // another purchase is turned away by the guard above.
                purchasingTierId = null
            }
        }
    }

    fun load(force: Boolean = false) {
        // This also returns while a fetch is in flight when force is true, so a forced reload
        // requested during that time is dropped.
        if (loading) return
        if (tiers != null && !force) return
        // Dropping the cached list first makes the UI show an empty list while loading instead of
        // stale tiers.
        if (force) tiers = null

        viewModelScope.launch {
            loading = true
            // The previous error is cleared only once the new request starts, not when the method
            // is called.
            loadError = null
            try {
                tiers = repository.fetchSubscriptionTiers()
            } catch (e: ApiException) {
                loadError = e.userMessage
            } catch (e: NetworkException) {
                loadError = "Нет соединения. Проверьте интернет и попробуйте снова."
            } finally {
                loading = false
            }
        }
    }

    /**
     * Оплата тарифа.
     *
     * Коды ошибок из [ApiException.code]:
     *  - 409 + статус "subscription-conflict" — [onAlreadyPurchased]
     *  - 409 + статус "subscription-active" — [onActive]
     *  - 409 + блокирующий статус — [onError]
     *  - прочий 409 — [onInsufficientFunds]
     *  - 404 — тариф недоступен, обновляем список через [load]
     *  - прочее — [onError]
     */
    fun purchase(
        tierId: String,
        onSuccess: (PurchaseSubscriptionResponse) -> Unit,
        onInsufficientFunds: () -> Unit,
        onAlreadyPurchased: (String) -> Unit,
        onActive: (String) -> Unit,
        onError: (String) -> Unit,
    ) {
        // This shares the purchasingTierId guard with purchaseTerm, so a tier purchase is refused
        // while a term purchase runs, and the reverse also holds.
        if (purchasingTierId != null) return
        viewModelScope.launch {
            purchasingTierId = tierId
            try {
                val response = repository.purchaseSubscription(tierId)
                onSuccess(response)
            } catch (e: ApiException) {
                when {
                    e.code == 409 && e.status == "subscription-conflict" ->
                        onAlreadyPurchased(e.userMessage)
                    e.code == 409 && e.status == "subscription-active" ->
                        onActive(e.userMessage)
                    // 409 с блокирующим статусом — не путаем с нехваткой средств.
                    e.code == 409 && e.status in PURCHASE_BLOCKED_STATUSES ->
                        onError(e.userMessage)
                    // Same order as in purchaseTerm: a 409 reaches this branch only after the
                    // named and blocking statuses have been ruled out.
                    e.code == 409 -> onInsufficientFunds()
                    e.code == 404 -> {
                        onError("Этот тариф больше недоступен. Обновили список.")
                        // Forcing replaces the cached list, which may still hold the tier the
                        // server just reported as gone.
                        load(force = true)
                    }
                    else -> onError(e.userMessage)
                }
            } catch (e: NetworkException) {
                onError("Нет соединения. Проверьте интернет и попробуйте снова.")
            } finally {
                purchasingTierId = null
            }
        }
    }

    /**
     * Включить/выключить автопродление. Обновлённое состояние придёт через [onDone],
     * при ошибке — [onError].
     */
    fun setAutoRenew(
        enabled: Boolean,
        onDone: (AutoRenewDto) -> Unit,
        onError: (String) -> Unit,
    ) {
        // A second toggle while one request is pending is ignored, so the two requests cannot
        // reach the server in an unknown order.
        if (togglingAutoRenew) return
        viewModelScope.launch {
            togglingAutoRenew = true
            try {
                val dto = repository.setAutoRenew(enabled)
                // This logs the state the server returned in dto, which is not necessarily the
                // enabled value that was requested.
                AppLog.ui(if (dto.enabled) "автопродление включено" else "автопродление выключено")
                onDone(dto)
            } catch (e: ApiException) {
                onError(e.userMessage)
            } catch (e: NetworkException) {
                onError("Нет соединения. Проверьте интернет и попробуйте снова.")
            } finally {
                togglingAutoRenew = false
            }
        }
    }
}
