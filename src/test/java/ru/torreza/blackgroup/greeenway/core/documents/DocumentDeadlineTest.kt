/*
 * Pins the edges of DocumentDeadline.stage by whole days left, and checks how
 * DeadlineThresholds.of clamps the limits the server sends.
 */
package ru.torreza.blackgroup.greeenway.core.documents

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.torreza.blackgroup.greeenway.data.remote.dto.DocumentDeadlinesDto

class DocumentDeadlineTest {
    private val today = LocalDate.of(2026, 3, 10)
    /**
     * Builds a deadline that falls `days` after the fixed `today`, so a negative value means the
     * date has already passed.
     */
    private fun stageIn(days: Long, t: DeadlineThresholds = DeadlineThresholds()) =
        DocumentDeadline(DocumentKind.entries.first(), null, today.plusDays(days)).stage(today, t)

    @Test
    fun stagesFollowDaysLeftAtTheEdges() {
        assertEquals(DeadlineStage.EXPIRED, stageIn(-1))
        assertEquals(DeadlineStage.LAST_DAY, stageIn(0))
        // With the default thresholds, the edges fall between 7 and 8 days left (URGENT to
        // WARNING) and between 30 and 31 (WARNING to OK).
        assertEquals(DeadlineStage.DAY_1, stageIn(1))
        assertEquals(DeadlineStage.URGENT, stageIn(7))
        assertEquals(DeadlineStage.WARNING, stageIn(8))
        assertEquals(DeadlineStage.WARNING, stageIn(30))
        assertEquals(DeadlineStage.OK, stageIn(31))
        // A deadline with no date has no stage to compute and reports UNKNOWN.
        assertEquals(DeadlineStage.UNKNOWN, DocumentDeadline(DocumentKind.entries.first(), null, null).stage(today, DeadlineThresholds()))
    }

    @Test
    fun thresholdsFromServerAreClamped() {
        assertEquals(DeadlineThresholds(30, 7), DeadlineThresholds.of(null))
        // An urgent limit larger than the warning limit is cut down to the warning limit, so 10/20
        // becomes 10/10.
        assertEquals(DeadlineThresholds(10, 10), DeadlineThresholds.of(DocumentDeadlinesDto(warningDays = 10, urgentDays = 20)))
        // Zero limits are raised to one day each.
        assertEquals(DeadlineThresholds(1, 1), DeadlineThresholds.of(DocumentDeadlinesDto(warningDays = 0, urgentDays = 0)))
        // With both limits at 10, ten days left already counts as URGENT.
        assertEquals(DeadlineStage.URGENT, stageIn(10, DeadlineThresholds.of(DocumentDeadlinesDto(warningDays = 10, urgentDays = 20))))
    }
}
