/*
 * Schedules one-time WorkManager jobs for each document kind and reminder slot, each set to fire
 * at 10:00 Moscow time a given number of days before that document's expiry. plan reads the
 * thresholds and deadlines from the profile and computes a fire time for every kind and slot pair.
 * For each pair it either enqueues a uniquely named job with REPLACE or cancels that name, so
 * repeated calls leave at most one pending job per pair. cancel clears every pair, and each job
 * carries the values the worker falls back on if it cannot fetch a fresh profile.
 */
package ru.torreza.blackgroup.greeenway.core.notifications

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.LocalDate
import java.time.LocalTime
import java.util.concurrent.TimeUnit
import ru.torreza.blackgroup.greeenway.core.documents.DeadlineThresholds
import ru.torreza.blackgroup.greeenway.core.documents.DocumentKind
import ru.torreza.blackgroup.greeenway.core.documents.MOSCOW
import ru.torreza.blackgroup.greeenway.core.documents.allDeadlines
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse

internal object DocumentExpiryScheduler {

    internal enum class Slot { WARNING, URGENT, DAY_1, LAST_DAY }

    private const val NOTIF_BASE = 4311
    private val FIRE_AT: LocalTime = LocalTime.of(10, 0)

    private fun workName(kind: DocumentKind, slot: Slot): String =
        "document_expiry_${kind.name.lowercase()}_${slot.name.lowercase()}"

    /**
     * Ids are packed per kind, one per slot: with four slots, kind ordinal 2 and URGENT (ordinal
     * 1) give 4311 + 8 + 1 = 4320, so each pair maps to its own id.
     */
    internal fun notifId(kind: DocumentKind, slot: Slot): Int =
        NOTIF_BASE + kind.ordinal * Slot.entries.size + slot.ordinal

    /**
     * A null lead means the slot is not scheduled. WARNING needs to come earlier than URGENT, and
     * URGENT needs to come earlier than DAY_1. For example, with warningDays 7 and urgentDays 7,
     * WARNING is dropped so two reminders never share a day.
     */
    private fun leadDays(slot: Slot, thresholds: DeadlineThresholds): Long? = when (slot) {
        Slot.WARNING -> thresholds.warningDays.toLong().takeIf { thresholds.warningDays > thresholds.urgentDays }
        Slot.URGENT -> thresholds.urgentDays.toLong().takeIf { thresholds.urgentDays > 1 }
        Slot.DAY_1 -> 1L
        Slot.LAST_DAY -> 0L
    }

    fun plan(context: Context, me: MeResponse?, enabled: Boolean, soundOn: Boolean) {
        val wm = WorkManager.getInstance(context.applicationContext)
        // A missing profile or disabled reminders clears every pending job instead of leaving
        // stale ones.
        if (me == null || !enabled) {
            cancel(context)
            return
        }
        val thresholds = me.documentDeadlines.let { DeadlineThresholds.of(it) }
        val deadlineByKind = me.allDeadlines().associateBy { it.kind }
        val nowMs = System.currentTimeMillis()
        // Every kind is visited, not only kinds with a deadline, so a kind whose deadline
        // disappeared gets its jobs cancelled.
        for (kind in DocumentKind.entries) {
            val expiry = deadlineByKind[kind]?.expiry
            for (slot in Slot.entries) {
                val name = workName(kind, slot)
                val lead = leadDays(slot, thresholds)
                val fireAt = if (expiry != null && lead != null) fireAtMs(expiry.minusDays(lead)) else null
                // A fire time already past is cancelled, not enqueued. For example, an expiry 3
                // days away with urgentDays 7 cancels URGENT but keeps DAY_1 and LAST_DAY.
                if (fireAt == null || fireAt <= nowMs) {
                    wm.cancelUniqueWork(name)
                    continue
                }
                val request = OneTimeWorkRequestBuilder<DocumentReminderWorker>()
                    .setInitialDelay(fireAt - nowMs, TimeUnit.MILLISECONDS)
                    .setInputData(
                        workDataOf(
                            DocumentReminderWorker.KEY_KIND to kind.name,
                            DocumentReminderWorker.KEY_SLOT to slot.name,
                            DocumentReminderWorker.KEY_EXPIRY to expiry.toString(),
                            DocumentReminderWorker.KEY_WARNING_DAYS to thresholds.warningDays,
                            DocumentReminderWorker.KEY_URGENT_DAYS to thresholds.urgentDays,
                            DocumentReminderWorker.KEY_SOUND to soundOn,
                        ),
                    )
                    .build()
                // REPLACE discards any pending job of the same name, so a changed expiry or
                // threshold takes effect.
                wm.enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, request)
            }
        }
    }

    /**
     * The date is pinned to 10:00 in the MOSCOW zone before converting to epoch milliseconds, so
     * the fire moment does not depend on the device's time zone.
     */
    private fun fireAtMs(date: LocalDate): Long =
        date.atTime(FIRE_AT).atZone(MOSCOW).toInstant().toEpochMilli()

    fun cancel(context: Context) {
        val wm = WorkManager.getInstance(context.applicationContext)
        for (kind in DocumentKind.entries) {
            for (slot in Slot.entries) {
                wm.cancelUniqueWork(workName(kind, slot))
            }
        }
    }
}
