package ru.torreza.blackgroup.greeenway.ui.main.subscription

import kotlinx.coroutines.flow.first
import ru.torreza.blackgroup.greeenway.core.subscription.RenewMode
import ru.torreza.blackgroup.greeenway.core.subscription.SubscriptionNotice
import ru.torreza.blackgroup.greeenway.core.subscription.parseIso
import ru.torreza.blackgroup.greeenway.core.subscription.preEndNoticeFor
import ru.torreza.blackgroup.greeenway.core.subscription.reminderFacts
import ru.torreza.blackgroup.greeenway.data.remote.dto.AutoRenewDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.SubscriptionDto

/**
 * Обновляет уведомление о подписке. Если подписка есть — запоминает её окончание и показывает
 * предупреждение до окончания. Если подписки нет — по сохранённому состоянию показывает
 * RETRY_LAST_DAY (последние сутки попыток продления) или ENDED (подписка закончилась).
 */
internal suspend fun SubscriptionNoticeViewModel.refreshSubscriptionNotice(
    autoRenew: AutoRenewDto?,
    subscription: SubscriptionDto?,
) {
    // Read once so every window check below uses the same instant.
    val now = System.currentTimeMillis()
    val mode = RenewMode.of(autoRenew, subscription)
    if (subscription != null) {
        // Подписка подтверждена — запомнить её окончание.
        val endAt = subscription.endAt.parseIso() ?: return
        // Stored before the notice check, so the end is kept even when no pre-end notice is due.
        store.remember(subscription.id, subscription.name, endAt)
        val notice = preEndNoticeFor(endAt - now, mode) ?: return
        show(notice, mode, reminderFacts(subscription.name, endAt, autoRenew))
        return
    }

    // Подписки нет. Без сохранённого состояния — нечего показывать.
    val state = store.state.first() ?: return
    val facts = reminderFacts(state.tierName, state.endAtMs, autoRenew)
    val notice = when {
        // Window is [retryUntilMs − leadMs, retryUntilMs). It is checked before the ended case, so
        // it wins even after endAtMs.
        facts.retryUntilMs?.let { retryUntilMs ->
            now in retryUntilMs - SubscriptionNotice.RETRY_LAST_DAY.leadMs until retryUntilMs
        } == true -> SubscriptionNotice.RETRY_LAST_DAY
        now >= state.endAtMs -> {
            // Автопродление включено и без ошибки: первые 5 минут после окончания ждём продления.
            val awaitingRenewal = autoRenew?.enabled == true && facts.failure == null
            // 300_000 ms is 5 minutes. For example, an end 4 minutes ago gives 240_000, so nothing
            // is shown yet.
            val justEnded = now - state.endAtMs < 300_000L
            if (awaitingRenewal && justEnded) null else SubscriptionNotice.ENDED
        }
        else -> null
    } ?: return
    show(notice, mode, facts)
}
