package ru.torreza.blackgroup.greeenway.core.documents

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import ru.torreza.blackgroup.greeenway.data.remote.dto.DocumentDeadlinesDto

/**
 * Пороги (в днях) для стадий «внимание» и «срочно».
 * Если dto нет — берём дефолты (warning_days=30, urgent_days=7).
 */
data class DeadlineThresholds(
    val warningDays: Int = 30,
    val urgentDays: Int = 7,
) {
    companion object {
        fun of(dto: DocumentDeadlinesDto?): DeadlineThresholds {
            if (dto == null) return DeadlineThresholds()
            // Zero or negative warning days become 1, so the range below is never empty.
            val w = dto.warningDays.coerceAtLeast(1)
            // Example: warning 10 and urgent 20 gives urgent 10; urgent 0 becomes 1.
            val u = dto.urgentDays.coerceIn(1, w) // срочность не может быть шире тревоги
            return DeadlineThresholds(warningDays = w, urgentDays = u)
        }
    }
}
