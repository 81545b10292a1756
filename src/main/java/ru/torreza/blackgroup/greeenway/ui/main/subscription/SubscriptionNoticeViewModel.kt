/*
 * Shows in-app reminders that a subscription is ending and remembers which reminders the user has
 * already closed. refresh cancels any earlier run and starts refreshSubscriptionNotice in
 * viewModelScope. show turns a notice into the `current` dialog, unless its key is already in the
 * store's shown set. dismiss clears the dialog and records its key, and reset cancels the run,
 * clears the dialog and wipes the store. SubscriptionNoticeStore keeps two things in one
 * Preferences DataStore: the last remembered subscription (id, name, end time) and the set of
 * closed reminder keys.
 */
package ru.torreza.blackgroup.greeenway.ui.main.subscription

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ru.torreza.blackgroup.greeenway.core.notifications.SubscriptionExpiryScheduler
import ru.torreza.blackgroup.greeenway.core.subscription.ReminderFacts
import ru.torreza.blackgroup.greeenway.core.subscription.RenewMode
import ru.torreza.blackgroup.greeenway.core.subscription.SubscriptionNotice
import ru.torreza.blackgroup.greeenway.data.remote.dto.AutoRenewDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.SubscriptionDto

/** Окно о подписке на главном экране; [key] — окончание и вид напоминания, чтобы не показывать его дважды. */
data class SubscriptionNoticeUi(val title: String, val message: String, val key: String)

/** Напоминания об окончании подписки внутри приложения (см. refreshSubscriptionNotice). */
@HiltViewModel
class SubscriptionNoticeViewModel @Inject constructor(
    internal val store: SubscriptionNoticeStore,
) : ViewModel() {

    /** Окно, которое сейчас показываем; null — показывать нечего. */
    var current by mutableStateOf<SubscriptionNoticeUi?>(null)
        private set

    /**
     * The running refresh, if any. It is kept so that refresh and reset can cancel it before
     * anything else happens.
     */
    private var job: Job? = null

    fun refresh(subscription: SubscriptionDto?, autoRenew: AutoRenewDto?) {
        // Cancels the previous run first, so only the newest subscription and auto-renew pair is
        // processed. Without this, an older run that finishes late could still set `current`.
        job?.cancel()
        job = viewModelScope.launch { refreshSubscriptionNotice(autoRenew = autoRenew, subscription = subscription) }
    }

    /** Показывает напоминание, если для этого окончания оно ещё не закрывалось. */
    internal suspend fun show(notice: SubscriptionNotice, mode: RenewMode, facts: ReminderFacts) {
        // The key joins the end time and the notice name. For example, endAtMs 1700000000000 with
        // RETRY_LAST_DAY gives "1700000000000:RETRY_LAST_DAY". A renewed subscription has a new
        // end time, so each of its reminders gets a fresh key and can appear again.
        val key = "${facts.endAtMs}:${notice.name}"
        // Only closed notices are written to the store. A notice that was shown but never
        // dismissed will appear again on the next refresh.
        if (key in store.shown()) return
        // RETRY_LAST_DAY builds its own text here, using the failure reason or a default phrase.
        // Every other notice takes its title and message pair from
        // SubscriptionExpiryScheduler.message.
        val (title, message) = if (notice == SubscriptionNotice.RETRY_LAST_DAY) {
            "Подписку не удалось продлить" to
                "Тариф «${facts.tierName}». ${facts.failure ?: "Не удалось списать оплату."} " +
                "Последние сутки попыток продления — проверьте баланс кошелька."
        } else {
            SubscriptionExpiryScheduler.message(notice, facts.tierName, mode == RenewMode.AUTO)
        }
        // This replaces any notice already on screen. The replaced notice is not marked as shown.
        current = SubscriptionNoticeUi(title, message, key)
    }

    /** Закрывает окно и запоминает, что это напоминание показано. */
    fun dismiss() {
        // Does nothing when no dialog is open. The key is captured before `current` is cleared.
        val closed = current ?: return
        current = null
        // The dialog hides at once, while the key is saved to the store asynchronously.
        viewModelScope.launch { store.markShown(closed.key) }
    }

    /** Забывает подписку прошлой сессии и показанные напоминания. */
    fun reset() {
        // Cancels the running refresh so it cannot show a notice again after the store has been
        // cleared.
        job?.cancel()
        current = null
        viewModelScope.launch { store.clear() }
    }
}

/** Тариф и окончание последней подтверждённой подписки. */
data class RememberedSubscription(val tierName: String, val endAtMs: Long)

/**
 * Что помним о подписке между запусками: последнюю подтверждённую подписку (по ней после окончания
 * показываем «закончилась») и ключи закрытых напоминаний.
 */
@Singleton
class SubscriptionNoticeStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Emits a value only when both the name and the end time are stored; otherwise it emits null.
     * The stored id is never part of the emitted value.
     */
    val state: Flow<RememberedSubscription?> = context.subscriptionNoticeDataStore.data.map { prefs ->
        val name = prefs[NAME_KEY]
        val endAt = prefs[END_AT_KEY]
        if (name != null && endAt != null) RememberedSubscription(name, endAt) else null
    }

    /**
     * All three values are written in one edit, so readers of `state` never see a mix of old and
     * new values.
     */
    suspend fun remember(id: String, name: String, endAtMs: Long) {
        context.subscriptionNoticeDataStore.edit {
            it[ID_KEY] = id
            it[NAME_KEY] = name
            it[END_AT_KEY] = endAtMs
        }
    }

    /**
     * Reads one snapshot of the stored preferences. If no key has been stored yet, it returns an
     * empty set.
     */
    suspend fun shown(): Set<String> = context.subscriptionNoticeDataStore.data.first()[SHOWN_KEY] ?: emptySet()

    suspend fun markShown(key: String) {
        // The set is read and rewritten inside the same edit, so two markShown calls in a row both
        // keep their keys. Adding a key that is already present changes nothing.
        context.subscriptionNoticeDataStore.edit { it[SHOWN_KEY] = (it[SHOWN_KEY] ?: emptySet()) + key }
    }

    /**
     * Removes everything at once: the remembered subscription, its id and all closed keys.
     */
    suspend fun clear() {
        context.subscriptionNoticeDataStore.edit { it.clear() }
    }

    private companion object {
        val ID_KEY = stringPreferencesKey("id")
        val NAME_KEY = stringPreferencesKey("name")
        val END_AT_KEY = longPreferencesKey("end_at")
        val SHOWN_KEY = stringSetPreferencesKey("shown")
    }
}

/**
 * If the file is corrupted, it is replaced with empty preferences. That means no remembered
 * subscription and no closed keys, so reminders can appear again.
 */
private val Context.subscriptionNoticeDataStore by preferencesDataStore(
    name = "subscription_notice",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)
