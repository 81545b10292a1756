/*
 * Checks which pre-end subscription notice applies for the milliseconds left in each renew mode.
 * It also checks how the renew mode and the reminder facts follow the auto-renew data.
 */
package ru.torreza.blackgroup.greeenway.core.subscription

import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ru.torreza.blackgroup.greeenway.data.remote.dto.AutoRenewDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.SubscriptionDto

class SubscriptionNoticeTest {
    private val hour = TimeUnit.HOURS.toMillis(1)
    private val day = TimeUnit.DAYS.toMillis(1)

    @Test
    fun preEndNoticePicksTheStageAtItsEdges() {
        val manual = RenewMode.MANUAL
        // Manual renewal steps through three notices: DAYS_3 for more than one day up to three,
        // DAY_1 for more than an hour up to a day, and HOUR_1 for more than zero up to an hour.
        // Zero and more than three days give none.
        assertNull(preEndNoticeFor(3 * day + 1, manual))
        assertEquals(SubscriptionNotice.DAYS_3, preEndNoticeFor(3 * day, manual))
        assertEquals(SubscriptionNotice.DAYS_3, preEndNoticeFor(day + 1, manual))
        assertEquals(SubscriptionNotice.DAY_1, preEndNoticeFor(day, manual))
        assertEquals(SubscriptionNotice.DAY_1, preEndNoticeFor(hour + 1, manual))
        assertEquals(SubscriptionNotice.HOUR_1, preEndNoticeFor(hour, manual))
        assertEquals(SubscriptionNotice.HOUR_1, preEndNoticeFor(1, manual))
        assertNull(preEndNoticeFor(0, manual))
        // Автопродление: одно предупреждение за сутки, о списании.
        assertNull(preEndNoticeFor(day + 1, RenewMode.AUTO))
        // Auto-renew has only DAY_1, covering the whole last day down to 1 ms; after the end there
        // is none.
        assertEquals(SubscriptionNotice.DAY_1, preEndNoticeFor(day, RenewMode.AUTO))
        assertEquals(SubscriptionNotice.DAY_1, preEndNoticeFor(1, RenewMode.AUTO))
        assertNull(preEndNoticeFor(-1, RenewMode.AUTO))
    }

    @Test
    fun renewModeAndRetryFactsFollowAutoRenew() {
        val sub = SubscriptionDto(id = "s1", name = "Базовый", endAt = "2026-03-10T12:00:00Z")
        val failing = AutoRenewDto(enabled = true, lastFailure = "insufficient-funds", retryUntil = "2026-03-11T12:00:00+03:00")
        // AUTO needs auto-renew enabled. A subscription that marks it unavailable forces MANUAL,
        // but a missing subscription does not.
        assertEquals(RenewMode.AUTO, RenewMode.of(failing, sub))
        assertEquals(RenewMode.AUTO, RenewMode.of(failing, null))
        assertEquals(RenewMode.MANUAL, RenewMode.of(failing, sub.copy(autoRenewAvailable = false)))
        assertEquals(RenewMode.MANUAL, RenewMode.of(AutoRenewDto(enabled = false), sub))
        assertEquals(RenewMode.MANUAL, RenewMode.of(null, sub))

        val endAt = sub.endAt.parseIso()!!
        assertEquals(1_773_144_000_000L, endAt)
        val facts = reminderFacts(sub.name, endAt, failing)
        // The retry limit is one day after the end but written with a +03:00 offset, so in epoch
        // time it is the end plus a day minus 3 hours.
        assertEquals(endAt + day - 3 * hour, facts.retryUntilMs)
        assertEquals("insufficient-funds", facts.failure)
        val off = reminderFacts(sub.name, endAt, failing.copy(enabled = false))
        // With auto-renew disabled, neither the retry limit nor the failure is reported, even
        // though the DTO still holds them.
        assertNull(off.retryUntilMs)
        assertNull(off.failure)
        // Unparseable text gives null instead of throwing.
        assertNull("garbage".parseIso())
    }
}
