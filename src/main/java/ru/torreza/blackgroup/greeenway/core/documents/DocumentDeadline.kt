package ru.torreza.blackgroup.greeenway.core.documents

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Один дедлайн документа для вычисления стадии.
 */
data class DocumentDeadline(
    val kind: DocumentKind,
    val number: String?,
    val expiry: LocalDate?,
) {
    /** Сколько дней осталось до истечения (0 = сегодня, <0 = уже просрочено). null, если даты нет. */
    fun daysLeft(today: LocalDate): Long? =
        expiry?.let { ChronoUnit.DAYS.between(today, it) }

    fun stage(today: LocalDate, thresholds: DeadlineThresholds): DeadlineStage {
        val d = daysLeft(today) ?: return DeadlineStage.UNKNOWN
        // Order matters: one day left is always DAY_1 and never URGENT. With the defaults, 2–7
        // days gives URGENT, 8–30 gives WARNING and 31 or more gives OK.
        return when {
            d < 0L -> DeadlineStage.EXPIRED                   // критично — уже просрочено
            d == 0L -> DeadlineStage.LAST_DAY                 // критично — последний день
            d == 1L -> DeadlineStage.DAY_1                    // тревожно — завтра
            d <= thresholds.urgentDays -> DeadlineStage.URGENT // тревожно — до urgentDays
            d <= thresholds.warningDays -> DeadlineStage.WARNING // внимание — за warningDays
            else -> DeadlineStage.OK                          // всё хорошо
        }
    }

    /**
     * The number is not part of the key, so deadlines of the same kind and date share a key. A
     * missing date gives "none".
     */
    val key: String get() = "${kind.name}:${expiry ?: "none"}"
}
