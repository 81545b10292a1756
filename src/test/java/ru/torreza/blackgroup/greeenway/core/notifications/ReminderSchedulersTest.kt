/*
 * Runs the document, waybill and subscription reminder workers through a test WorkManager that
 * executes synchronously. Before each test, the server data gets a formed waybill closing in 3
 * hours and a subscription ending in 5 days. The test then logs in through the repository the
 * workers use. `planFromMe` schedules every reminder from /me, `fire` makes one reminder due and
 * waits for its worker, and `posted` reads the notifications that were shown. The tests cover
 * posting, staying silent after server-side changes, and replanning that cancels reminders which
 * are switched off or already past.
 */
package ru.torreza.blackgroup.greeenway.core.notifications

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import dagger.hilt.android.EntryPointAccessors
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.torreza.blackgroup.greeenway.core.documents.DocumentKind
import ru.torreza.blackgroup.greeenway.core.subscription.SubscriptionNotice
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse
import ru.torreza.blackgroup.greeenway.stub.Exam
import ru.torreza.blackgroup.greeenway.stub.Subscription
import ru.torreza.blackgroup.greeenway.stub.Waybill
import ru.torreza.blackgroup.greeenway.testing.StubServerRule

/** The reminder workers under the manifest's GreenWayApp: their AuthRepository comes from its Hilt graph. */
@RunWith(AndroidJUnit4::class)
class ReminderSchedulersTest {
    @get:Rule
    val stub = StubServerRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Resolved through the workers' Deps entry point, so the session this test creates is the one
     * the workers see.
     */
    private val repository by lazy { EntryPointAccessors.fromApplication(app, DocumentReminderWorker.Deps::class.java).authRepository() }
    private lateinit var wm: WorkManager
    /**
     * Captured once, so the seeded expiry times and the replan cases share one reference instant.
     */
    private val t0 = Instant.now()

    @Before
    fun setUp() {
        // Напоминаний больше 20 (документы по всем видам и слотам): планировщику отдаются все сразу.
        val config = Configuration.Builder().setExecutor(SynchronousExecutor()).setMaxSchedulerLimit(50).build()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, config)
        wm = WorkManager.getInstance(app)
        // Without POST_NOTIFICATIONS, the workers' notifications would not show up in `posted()`.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Сформированный путевой лист на 3 часа и подписка на 5 дней (ОСАГО в данных сервера истекает через 10 дней).
        stub.edit {
            val d = stub.driver()
            d.waybills += Waybill(nextId("wb"), 1, t0, "А123ВС777", JsonObject(emptyMap()), null, Exam("m1"), Exam("t1"), "pc1", 0)
                .apply { status = "formed"; formedAt = t0; expiresAt = t0.plus(Duration.ofHours(3)) }
            d.subscription = Subscription("sub-1", terms.first(), t0, t0.plus(Duration.ofDays(5)))
        }
        // Login comes after seeding, so the first /me already includes the waybill and the
        // subscription.
        runBlocking { repository.login(StubServerRule.PHONE, StubServerRule.PIN) }
    }

    /** Как RootScreen: напоминания планируются по /me со всеми тумблерами. */
    private fun planFromMe(): MeResponse {
        val me = runBlocking { repository.fetchMe() }
        DocumentExpiryScheduler.plan(app, me, enabled = true, soundOn = true)
        // Relies on the waybill seeded in setUp being active and having an expiry time.
        WaybillExpiryScheduler.schedule(app, me.activeWaybill!!.expiresAt!!, eplOn = true, waybillOn = true, soundOn = false)
        SubscriptionExpiryScheduler.plan(app, me, enabled = true, soundOn = true)
        return me
    }

    /**
     * Only ENQUEUED work counts, so a reminder that was cancelled, has run or was never scheduled
     * gives null.
     */
    private fun queued(name: String): WorkInfo? =
        wm.getWorkInfosForUniqueWork(name).get().firstOrNull { it.state == WorkInfo.State.ENQUEUED }

    /** Срок задачи наступил; ждёт, пока воркер (корутина) закончит. */
    private fun fire(name: String) {
        // Fails with a NullPointerException if the named reminder is not enqueued.
        val id = queued(name)!!.id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(id)
        val until = System.currentTimeMillis() + 20_000
        // The worker finishes asynchronously, so its state is polled for up to 20 seconds.
        while (!wm.getWorkInfoById(id).get()!!.state.isFinished && System.currentTimeMillis() < until) Thread.sleep(20)
        // A worker that decides to post nothing must still end SUCCEEDED.
        assertEquals(WorkInfo.State.SUCCEEDED, wm.getWorkInfoById(id).get()!!.state)
    }

    private fun posted(): Map<Int, String> {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Maps each notification id to its title from the standard "android.title" extra.
        return shadowOf(nm).activeNotifications.associate { it.id to it.notification.extras.getCharSequence("android.title").toString() }
    }

    @Test
    fun remindersPlannedFromMePostTheirNotifications() {
        planFromMe()
        fire("document_expiry_osago_urgent")
        fire("waybill_expiry_hour")
        fire("subscription_expiry_days_3")

        val posted = posted()
        // For the document reminder only its presence is checked; the map itself serves as the
        // failure message.
        assertNotNull(posted.toString(), posted[DocumentExpiryScheduler.notifId(DocumentKind.OSAGO, DocumentExpiryScheduler.Slot.URGENT)])
        assertEquals("Путевой лист закроется через час", posted[WaybillExpiryScheduler.notifId(WaybillExpiryScheduler.Slot.HOUR)])
        assertEquals("Подписка заканчивается через 3 дня", posted[SubscriptionExpiryScheduler.notifId(SubscriptionNotice.DAYS_3)])
    }

    @Test
    fun aReminderForWhatChangedOnTheServerStaysSilent() {
        planFromMe()
        // Подписку продлили, лист закрыли — на сервере, после планирования.
        stub.edit {
            val d = stub.driver()
            d.subscription = Subscription("sub-2", terms.first(), t0, t0.plus(Duration.ofDays(35)))
            close(d.activeWaybill!!, "driver", t0)
        }
        fire("subscription_expiry_day_1")
        fire("waybill_expiry_close")
        // Both workers ran after the server-side changes and succeeded, yet neither posted
        // anything.
        assertEquals(emptyMap<Int, String>(), posted())
    }

    @Test
    fun replanDropsRemindersThatAreOffOrPast() {
        val me = planFromMe()
        assertNotNull(queued("subscription_expiry_ended"))
        // Disabling cancels the already planned subscription reminders.
        SubscriptionExpiryScheduler.plan(app, me, enabled = false, soundOn = true)
        assertNull(queued("subscription_expiry_ended"))
        // With no subscription in /me, no pre-end reminder is planned.
        SubscriptionExpiryScheduler.plan(app, me.copy(subscription = null), enabled = true, soundOn = true)
        assertNull(queued("subscription_expiry_days_3"))

        // Лист закрывается через полчаса: «за час» уже прошло, момент закрытия остаётся.
        WaybillExpiryScheduler.schedule(app, t0.plus(Duration.ofMinutes(30)).toString(), true, true, true)
        // With 30 minutes left, the one-hour-before slot is already in the past and is not
        // scheduled.
        assertNull(queued("waybill_expiry_hour"))
        assertNotNull(queued("waybill_expiry_close"))
        // Лист ждёт осмотров: напоминания только по тумблеру листа, ЭПЛ ещё нет.
        WaybillExpiryScheduler.scheduleAwaitingExams(app, t0.plus(Duration.ofHours(3)).toString(), true, false, true)
        assertNull(queued("waybill_expiry_hour"))
        // Checks every info for the name, so a close reminder left over from earlier counts only
        // if it is still enqueued.
        assertFalse(wm.getWorkInfosForUniqueWork("waybill_expiry_close").get().any { it.state == WorkInfo.State.ENQUEUED })
    }
}
