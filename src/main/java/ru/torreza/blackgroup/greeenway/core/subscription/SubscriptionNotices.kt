package ru.torreza.blackgroup.greeenway.core.subscription

import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit
import ru.torreza.blackgroup.greeenway.data.remote.dto.AutoRenewDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.SubscriptionDto

/** ISO-8601 момент (`…Z` или со смещением) → epoch ms; null, если строка не разбирается. */
fun String.parseIso(): Long? = runCatching { OffsetDateTime.parse(this).toInstant().toEpochMilli() }.getOrNull()

/** Как закончится подписка: продлится сама (AUTO) или её продлевает водитель (MANUAL). */
enum class RenewMode {
    AUTO, MANUAL;

    companion object {
        /** AUTO — автопродление включено и доступно для этой подписки. */
        fun of(autoRenew: AutoRenewDto?, subscription: SubscriptionDto?): RenewMode =
            if (autoRenew?.enabled == true && subscription?.autoRenewAvailable != false) AUTO else MANUAL
    }
}

/**
 * Напоминания о подписке; [leadMs] — за сколько до окончания (для RETRY_LAST_DAY — до конца попыток
 * автопродления) оно показывается. Они же — слоты фоновых напоминаний (кроме RETRY_LAST_DAY).
 */
enum class SubscriptionNotice(val leadMs: Long) {
    DAYS_3(TimeUnit.DAYS.toMillis(3)),
    DAY_1(TimeUnit.DAYS.toMillis(1)),
    HOUR_1(TimeUnit.HOURS.toMillis(1)),
    RETRY_LAST_DAY(TimeUnit.DAYS.toMillis(1)),
    ENDED(0L),
}

/**
 * Предупреждение до окончания по оставшемуся времени: ближайшее к окончанию, в окно которого оно попало
 * (за 3 дня, за сутки, за час). При автопродлении — одно, за сутки: продление спишет деньги с кошелька.
 * null — до окончания дальше окон или подписка уже закончилась.
 */
fun preEndNoticeFor(remainingMs: Long, mode: RenewMode): SubscriptionNotice? {
    if (remainingMs <= 0) return null
    val notices = if (mode == RenewMode.AUTO) {
        listOf(SubscriptionNotice.DAY_1)
    } else {
        listOf(SubscriptionNotice.HOUR_1, SubscriptionNotice.DAY_1, SubscriptionNotice.DAYS_3)
    }
    return notices.firstOrNull { remainingMs <= it.leadMs }
}

/** Что известно для текста напоминания: тариф, окончание, до какого момента идут попытки автопродления и их ошибка. */
data class ReminderFacts(
    val tierName: String,
    val endAtMs: Long,
    val retryUntilMs: Long?,
    val failure: String?,
)

/** Попытки продления идут, только пока автопродление включено. */
fun reminderFacts(tierName: String, endAtMs: Long, autoRenew: AutoRenewDto?): ReminderFacts {
    val renew = autoRenew?.takeIf { it.enabled }
    return ReminderFacts(tierName, endAtMs, renew?.retryUntil?.parseIso(), renew?.lastFailure)
}
