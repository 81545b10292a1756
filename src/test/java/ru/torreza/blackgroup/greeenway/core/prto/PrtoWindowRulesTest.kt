/*
 * Checks the minute-of-day helpers for the PRTO window: strict "HH:MM" parsing, formatting that
 * wraps around the day, and window lengths that may cross midnight, validated against the server's
 * minimum and maximum hours.
 */
package ru.torreza.blackgroup.greeenway.core.prto

import java.time.LocalDate
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.torreza.blackgroup.greeenway.core.documents.MOSCOW
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoLimitsDto

class PrtoWindowRulesTest {
    @Test
    fun hoursAndMinutesRoundTripAsTheServerSendsThem() {
        assertEquals(8 * 60 + 5, parseHm("08:05"))
        assertEquals(23 * 60 + 59, parseHm("23:59"))
        // Out-of-range hours or minutes, a missing colon and an added seconds part all give null
        // rather than an error.
        assertNull(parseHm("24:00"))
        assertNull(parseHm("08:60"))
        assertNull(parseHm("0805"))
        assertNull(parseHm("08:05:00"))
        assertEquals("08:05", formatHm(8 * 60 + 5))
        // Formatting wraps modulo a day: -30 becomes 23:30 and 1445 becomes 00:05.
        assertEquals("23:30", formatHm(-30))
        assertEquals("00:05", formatHm(1440 + 5))
        val moment = ZonedDateTime.of(2026, 3, 10, 7, 4, 0, 0, MOSCOW)
        assertTrue(describeMoment(moment, LocalDate.of(2026, 3, 10)).endsWith("07:04"))
    }

    @Test
    fun windowLengthCountsAcrossMidnight() {
        val limits = PrtoLimitsDto(minHours = 3, maxHours = 8)
        // 22:00 to 06:00 spans 120 minutes before midnight plus 360 after, 480 in all.
        assertEquals(8 * 60, windowDurationMinutes(parseHm("22:00")!!, parseHm("06:00")!!))
        assertTrue(windowLengthValid(parseHm("22:00")!!, parseHm("06:00")!!, limits))
        // Exactly 3 hours passes, 2:59 fails, and 8:01 fails, so both limits are inclusive.
        assertTrue(windowLengthValid(parseHm("23:00")!!, parseHm("02:00")!!, limits))
        assertFalse(windowLengthValid(parseHm("23:00")!!, parseHm("01:59")!!, limits))
        assertFalse(windowLengthValid(parseHm("21:59")!!, parseHm("06:00")!!, limits))
        // An equal start and end fails the 3–8 hour range whether it is read as zero or as a full
        // day.
        assertFalse(windowLengthValid(parseHm("06:00")!!, parseHm("06:00")!!, limits))
    }
}
