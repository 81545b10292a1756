package ru.torreza.blackgroup.greeenway.core.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import ru.torreza.blackgroup.greeenway.core.subscription.parseIso

/**
 * Напоминания о конце путевого листа (из настроек: «За час до конца ЭПЛ», «Закрытие путевого листа —
 * за час и в момент закрытия»). RootScreen перепланирует их при смене статуса, срока или тумблеров.
 */
object WaybillExpiryScheduler {
    /** Имя задачи и id уведомления строятся из слота: переименование осиротит поставленные задачи. */
    internal enum class Slot(val leadMs: Long) { HOUR(TimeUnit.HOURS.toMillis(1)), CLOSE(0L) }

    private const val NOTIF_BASE = 4411
    private const val FORMED = "formed"
    private const val AWAITING_EXAMS = "awaiting_exams"

    internal fun notifId(slot: Slot): Int = NOTIF_BASE + slot.ordinal

    private fun workName(slot: Slot) = "waybill_expiry_${slot.name.lowercase()}"

    /** Сформированный лист: за час — если включено хоть одно из напоминаний, в момент закрытия — по тумблеру листа. */
    fun schedule(context: Context, expiresAt: String, eplOn: Boolean, waybillOn: Boolean, soundOn: Boolean) =
        plan(context, FORMED, expiresAt, eplOn || waybillOn, waybillOn, soundOn)

    /** Лист ждёт осмотров: ЭПЛ ещё нет, напоминания — только о закрытии. */
    fun scheduleAwaitingExams(context: Context, expiresAt: String, eplOn: Boolean, waybillOn: Boolean, soundOn: Boolean) =
        plan(context, AWAITING_EXAMS, expiresAt, waybillOn, waybillOn, soundOn)

    fun cancel(context: Context) {
        val wm = WorkManager.getInstance(context.applicationContext)
        Slot.entries.forEach { wm.cancelUniqueWork(workName(it)) }
    }

    private fun plan(context: Context, status: String, expiresAt: String, hourOn: Boolean, closeOn: Boolean, soundOn: Boolean) {
        val wm = WorkManager.getInstance(context.applicationContext)
        val endMs = expiresAt.parseIso()
        for (slot in Slot.entries) {
            val on = if (slot == Slot.HOUR) hourOn else closeOn
            wm.planReminder<WaybillReminderWorker>(
                workName(slot),
                endMs?.takeIf { on }?.minus(slot.leadMs),
                workDataOf(KEY_SLOT to slot.name, KEY_STATUS to status, KEY_EXPIRES_AT to expiresAt, KEY_SOUND to soundOn),
            )
        }
    }

    internal fun message(status: String, slot: Slot): Pair<String, String> = when (slot) {
        Slot.HOUR -> "Путевой лист закроется через час" to
            if (status == AWAITING_EXAMS) "Осмотры ещё не пройдены — пройдите их, пока путевой лист действует."
            else "ЭПЛ действует ещё час. Завершите рейс вовремя."
        Slot.CLOSE -> "Срок путевого листа истёк" to
            if (status == AWAITING_EXAMS) "Осмотры не были пройдены вовремя." else "ЭПЛ больше не действует."
    }

    internal const val KEY_STATUS = "status"
    internal const val KEY_EXPIRES_AT = "expires_at"
}

/** Показывает напоминание о листе, если тот же лист с тем же сроком ещё активен (или профиль не получен). */
class WaybillReminderWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val slot = slotInput<WaybillExpiryScheduler.Slot>() ?: return Result.success()
        val status = inputData.getString(WaybillExpiryScheduler.KEY_STATUS) ?: return Result.success()
        val expiresAt = inputData.getString(WaybillExpiryScheduler.KEY_EXPIRES_AT) ?: return Result.success()
        when (val profile = reminderProfile(applicationContext)) {
            ReminderProfile.Stop -> return Result.success()
            ReminderProfile.Unknown -> Unit
            is ReminderProfile.Fresh -> {
                val waybill = profile.me.activeWaybill
                if (waybill?.status != status || waybill.expiresAt != expiresAt) return Result.success()
            }
        }
        showReminder(
            NotificationChannels.WAYBILL,
            WaybillExpiryScheduler.notifId(slot),
            WaybillExpiryScheduler.message(status, slot),
            "путевой лист, ${slot.name.lowercase()}",
        )
        return Result.success()
    }
}
