package ru.torreza.blackgroup.greeenway.core.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import ru.torreza.blackgroup.greeenway.core.subscription.RenewMode
import ru.torreza.blackgroup.greeenway.core.subscription.SubscriptionNotice
import ru.torreza.blackgroup.greeenway.core.subscription.parseIso
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse

/**
 * Напоминания об окончании подписки: за 3 дня, за сутки, за час и в момент окончания (слоты — те же
 * [SubscriptionNotice], что и у уведомления в приложении). Без подписки или с выключенным тумблером снимаются.
 */
object SubscriptionExpiryScheduler {
    private val SLOTS = listOf(
        SubscriptionNotice.DAYS_3, SubscriptionNotice.DAY_1, SubscriptionNotice.HOUR_1, SubscriptionNotice.ENDED,
    )
    private const val NOTIF_BASE = 4511

    internal fun notifId(slot: SubscriptionNotice): Int = NOTIF_BASE + slot.ordinal

    private fun workName(slot: SubscriptionNotice) = "subscription_expiry_${slot.name.lowercase()}"

    fun plan(context: Context, me: MeResponse?, enabled: Boolean, soundOn: Boolean) {
        val wm = WorkManager.getInstance(context.applicationContext)
        val subscription = me?.subscription?.takeIf { enabled }
        val endMs = subscription?.endAt?.parseIso()
        val auto = RenewMode.of(me?.autoRenew, subscription) == RenewMode.AUTO
        for (slot in SLOTS) {
            wm.planReminder<SubscriptionReminderWorker>(
                workName(slot),
                endMs?.minus(slot.leadMs),
                workDataOf(
                    KEY_SLOT to slot.name,
                    KEY_END_MS to endMs,
                    KEY_TIER to subscription?.name,
                    KEY_AUTO to auto,
                    KEY_SOUND to soundOn,
                ),
            )
        }
    }

    internal fun message(slot: SubscriptionNotice, tier: String, auto: Boolean): Pair<String, String> {
        val title = when (slot) {
            SubscriptionNotice.DAYS_3 -> "Подписка заканчивается через 3 дня"
            SubscriptionNotice.DAY_1 -> "Подписка заканчивается через сутки"
            SubscriptionNotice.HOUR_1 -> "Подписка заканчивается через час"
            else -> "Подписка закончилась"
        }
        val action = when {
            slot == SubscriptionNotice.ENDED -> "Оформите новую в разделе «Кошелёк»."
            auto -> "Продлим автоматически — проверьте баланс кошелька."
            else -> "Продлите её в разделе «Кошелёк»."
        }
        return title to "Тариф «$tier». $action"
    }

    internal const val KEY_END_MS = "end_ms"
    internal const val KEY_TIER = "tier"
    internal const val KEY_AUTO = "auto"
}

/**
 * Показывает напоминание о подписке, если она заканчивается в тот же момент (или профиль не получен);
 * «закончилась» — и когда подписки уже нет, но не когда она продлена.
 */
class SubscriptionReminderWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val slot = slotInput<SubscriptionNotice>() ?: return Result.success()
        val endMs = inputData.getLong(SubscriptionExpiryScheduler.KEY_END_MS, 0L)
        var tier = inputData.getString(SubscriptionExpiryScheduler.KEY_TIER) ?: return Result.success()
        var auto = inputData.getBoolean(SubscriptionExpiryScheduler.KEY_AUTO, false)
        when (val profile = reminderProfile(applicationContext)) {
            ReminderProfile.Stop -> return Result.success()
            ReminderProfile.Unknown -> Unit
            is ReminderProfile.Fresh -> {
                val subscription = profile.me.subscription
                val currentEnd = subscription?.endAt?.parseIso()
                if (currentEnd != endMs && !(slot == SubscriptionNotice.ENDED && subscription == null)) return Result.success()
                subscription?.let { tier = it.name }
                auto = RenewMode.of(profile.me.autoRenew, subscription) == RenewMode.AUTO
            }
        }
        showReminder(
            NotificationChannels.SUBSCRIPTION,
            SubscriptionExpiryScheduler.notifId(slot),
            SubscriptionExpiryScheduler.message(slot, tier, auto),
            "подписка, ${slot.name.lowercase()}",
        )
        return Result.success()
    }
}
