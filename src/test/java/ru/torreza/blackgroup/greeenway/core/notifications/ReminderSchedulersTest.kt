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
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.torreza.blackgroup.greeenway.core.device.DeviceInfoProvider
import ru.torreza.blackgroup.greeenway.core.documents.DocumentKind
import ru.torreza.blackgroup.greeenway.core.documents.moscowToday
import ru.torreza.blackgroup.greeenway.core.epl.EplStore
import ru.torreza.blackgroup.greeenway.core.geo.GeoPointQueue
import ru.torreza.blackgroup.greeenway.core.storage.OfflineCache
import ru.torreza.blackgroup.greeenway.core.storage.ProfileCache
import ru.torreza.blackgroup.greeenway.core.storage.SecureTokenStorage
import ru.torreza.blackgroup.greeenway.core.subscription.SubscriptionNotice
import ru.torreza.blackgroup.greeenway.data.remote.NetworkModule
import ru.torreza.blackgroup.greeenway.data.remote.dto.AutoRenewDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.DriverDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.SubscriptionDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.WaybillDto
import ru.torreza.blackgroup.greeenway.data.repository.AuthRepository

/**
 * Приложение теста: пока у приложения нет собранного графа Hilt, точка входа воркеров отдаёт
 * AuthRepository, собранный из тех же модулей и классов, на адрес API из настроек (сервера там нет).
 */
class ReminderTestApp : Application(), GeneratedComponentManager<Any> {
    private val deps by lazy {
        val json = NetworkModule.provideJson()
        val tokens = SecureTokenStorage(this)
        val api = NetworkModule.provideMobileApi(NetworkModule.provideOkHttpClient(tokens, json), json)
        val repo = AuthRepository(
            this, api, tokens, ProfileCache(this, json), OfflineCache(this, json), EplStore(this, api),
            DeviceInfoProvider(this), GeoPointQueue(this),
        )
        object : DocumentReminderWorker.Deps, GeneratedComponent {
            override fun authRepository() = repo
        }
    }

    override fun generatedComponent(): Any = deps
}

@RunWith(AndroidJUnit4::class)
@Config(application = ReminderTestApp::class)
class ReminderSchedulersTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var wm: WorkManager

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        wm = WorkManager.getInstance(context)
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NotificationChannels.ensure(context)
    }

    private fun me(now: Instant, autoRenew: Boolean = false) = MeResponse(
        driver = DriverDto(licenseExpiryDate = moscowToday().plusDays(10).toString()),
        activeWaybill = WaybillDto(
            id = "w1", status = "formed", createdAt = now.toString(),
            expiresAt = now.plus(3, ChronoUnit.HOURS).toString(),
        ),
        subscription = SubscriptionDto(id = "s1", name = "Базовый", endAt = now.plus(5, ChronoUnit.DAYS).toString()),
        autoRenew = AutoRenewDto(enabled = autoRenew),
    )

    private fun queued(name: String): WorkInfo? =
        wm.getWorkInfosForUniqueWork(name).get().firstOrNull { it.state == WorkInfo.State.ENQUEUED }

    /** Срабатывание задачи по сроку; ждёт, пока воркер (корутина) закончит. */
    private fun fire(name: String) {
        val id = queued(name)!!.id
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(id)
        val until = System.currentTimeMillis() + 20_000
        while (!wm.getWorkInfoById(id).get()!!.state.isFinished && System.currentTimeMillis() < until) Thread.sleep(20)
    }

    private fun posted(): Map<Int, String> {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(nm).activeNotifications.associate {
            it.id to it.notification.extras.getCharSequence("android.title").toString()
        }
    }

    @Test
    fun remindersPlannedFromMePostTheirNotifications() {
        SecureTokenStorage(context).saveSession("access", "refresh", null)
        val me = me(Instant.now())
        DocumentExpiryScheduler.plan(context, me, enabled = true, soundOn = true)
        WaybillExpiryScheduler.schedule(context, me.activeWaybill!!.expiresAt!!, eplOn = true, waybillOn = true, soundOn = false)
        SubscriptionExpiryScheduler.plan(context, me, enabled = true, soundOn = true)

        fire("document_expiry_driver_license_urgent")
        fire("waybill_expiry_hour")
        fire("subscription_expiry_days_3")

        val posted = posted()
        val documentId = DocumentExpiryScheduler.notifId(DocumentKind.DRIVER_LICENSE, DocumentExpiryScheduler.Slot.URGENT)
        assertTrue(posted.toString(), posted.getValue(documentId).isNotBlank())
        assertEquals("Путевой лист закроется через час", posted[WaybillExpiryScheduler.notifId(WaybillExpiryScheduler.Slot.HOUR)])
        assertEquals("Подписка заканчивается через 3 дня", posted[SubscriptionExpiryScheduler.notifId(SubscriptionNotice.DAYS_3)])
    }

    @Test
    fun replanDropsRemindersThatAreOffOrPast() {
        val now = Instant.now()
        val me = me(now)
        SubscriptionExpiryScheduler.plan(context, me, enabled = true, soundOn = true)
        assertNotNull(queued("subscription_expiry_ended"))
        SubscriptionExpiryScheduler.plan(context, me, enabled = false, soundOn = true)
        assertNull(queued("subscription_expiry_ended"))
        SubscriptionExpiryScheduler.plan(context, me.copy(subscription = null), enabled = true, soundOn = true)
        assertNull(queued("subscription_expiry_days_3"))

        // Лист закрывается через полчаса: «за час» уже прошло, момент закрытия остаётся.
        WaybillExpiryScheduler.schedule(context, now.plus(30, ChronoUnit.MINUTES).toString(), true, true, true)
        assertNull(queued("waybill_expiry_hour"))
        assertNotNull(queued("waybill_expiry_close"))
        // Лист ждёт осмотров: напоминания только по тумблеру листа, ЭПЛ ещё нет.
        WaybillExpiryScheduler.scheduleAwaitingExams(context, now.plus(3, ChronoUnit.HOURS).toString(), true, false, true)
        assertNull(queued("waybill_expiry_hour"))
        assertNull(queued("waybill_expiry_close"))
    }
}
