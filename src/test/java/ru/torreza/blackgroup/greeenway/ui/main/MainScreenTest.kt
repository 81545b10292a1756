/*
 * Drives MainActivity against the stub server, signed in as the seeded taxi driver. It checks each
 * bottom-bar tab, med point distances, paged wallet history, a setting that outlives a restart
 * together with storage clearing, a notification banner, dialog ordering, update links and logout.
 * Each test seeds the stub through stub.edit, then grants permissions and stores a session before
 * launching, so the app opens straight onto the main screen. The update offer the stub publishes
 * is skipped by default, and the sound switch one test turns off is switched back on after every
 * test.
 */
package ru.torreza.blackgroup.greeenway.ui.main

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.torreza.blackgroup.greeenway.MainActivity
import ru.torreza.blackgroup.greeenway.core.settings.SettingToggle
import ru.torreza.blackgroup.greeenway.core.settings.SettingsStore
import ru.torreza.blackgroup.greeenway.data.DataGraph
import ru.torreza.blackgroup.greeenway.data.remote.dto.InitiateWaybillRequest
import ru.torreza.blackgroup.greeenway.stub.Subscription
import ru.torreza.blackgroup.greeenway.testing.StubServerRule
import ru.torreza.blackgroup.greeenway.testing.grantAppPermissions
import ru.torreza.blackgroup.greeenway.testing.storeSession
import ru.torreza.blackgroup.greeenway.testing.tap
import ru.torreza.blackgroup.greeenway.testing.waitForText
import ru.torreza.blackgroup.greeenway.ui.notifications.NotificationsViewModel

/** The main screen through MainActivity against the stub server, signed in as the seeded taxi driver. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w392dp-h850dp-xxhdpi")
class MainScreenTest {
    /**
     * Order 0 puts the stub rule outside the compose rule, so the server is set up before the
     * compose rule and torn down after it.
     */
    @get:Rule(order = 0)
    val stub = StubServerRule()

    /**
     * An empty rule: the tests launch the activity themselves through stub.launchApp, and the rule
     * only looks up nodes in what is shown.
     */
    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Null until launch runs; it is kept so a test can close the activity and launch it again.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(context)

    @After
    fun close() {
        // The settings DataStore is one per JVM: the sound switch this class turns off is turned back on.
        runBlocking { SettingsStore(context).set(SettingToggle.NOTIF_SOUND, true) }
    }

    /** Launches signed in; the stub publishes a newer build, so the update offer comes first and is skipped. */
    private fun launch(skipUpdate: Boolean = true) {
        // The seeded service message would hold every dialog back (LocalDialogsSuppressed).
        stub.edit { stub.driver().serviceMessages.clear() }
        // launchApp returns the scenario, which the notification test uses to reach the view model
        // and the settings test uses to close the app.
        scenario = stub.launchApp()
        if (skipUpdate) {
            rule.waitForText("Доступна новая версия")
            rule.onNodeWithText("Пропустить").performClick()
        }
    }

    /**
     * Permissions and session are in place before launch, so the app starts signed in.
     */
    private fun signedIn(skipUpdate: Boolean = true) {
        grantAppPermissions()
        storeSession()
        launch(skipUpdate)
    }

    private fun tab(title: String) {
        rule.onNodeWithContentDescription(title).performClick()
    }

    /**
     * Polls up to 15 s until no node contains the text as a substring; «Подписка заканчивается»
     * thus also covers the full «…через 3 дня» title.
     */
    private fun gone(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    @Test
    fun eachTabOpensFromTheBottomBar() {
        signedIn()
        // The waybill tab is the one shown at start, and the last tab in the loop returns to it.
        rule.waitForText("Путевой лист")
        tab("Кошелёк")
        rule.waitForText("Баланс")
        tab("Настройки")
        rule.waitForText("Внешний вид, уведомления")
        tab("Профиль")
        rule.waitForText("Профиль")
        tab("Медпункты")
        rule.waitForText("Путевой лист выдаётся в зоне медпункта")
        tab("Путёвка")
        rule.waitForText("Путевой лист")
    }

    @Test
    fun medPointsListTheSeededPointsByDistanceFromTheDevice() {
        // The device stands at the «Тверская» point: inside its zone, the others kilometres away.
        val manager = context.getSystemService(LocationManager::class.java)
        // Both providers are enabled and given the same fix, time-stamped now, so whichever one
        // the app reads reports the point.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
            shadowOf(manager).setProviderEnabled(provider, true)
            shadowOf(manager).simulateLocation(Location(provider).apply {
                latitude = 55.7575
                longitude = 37.6131
                accuracy = 10f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
        signedIn()
        tab("Медпункты")
        rule.waitForText("Вы в зоне медпункта")
        rule.onNodeWithText("Медпункт «Тверская»").assertExists()
        // Distances use a comma decimal: the device's own point reads «0 м», the others «8,1 км»
        // and «20,8 км».
        rule.onNodeWithText("0 м").assertExists()
        rule.onNodeWithText("Медпункт «Сокол»").assertExists()
        rule.onNodeWithText("8,1 км").assertExists()
        rule.onNodeWithText("Медпункт «Балашиха»").assertExists()
        rule.onNodeWithText("20,8 км").assertExists()
        rule.waitForText("Вы здесь: г Москва, ул Тверская, д 7")
    }

    @Test
    fun theWalletListsOperationsByDayAndPages() {
        val driver = stub.driver()
        val now = Instant.now()
        // Yesterday gets 15 credits of 100 and today 15 of 10, so the balance is 15·100 + 15·10 =
        // 1650.
        stub.edit {
            this.now = { now - Duration.ofDays(1) }
            repeat(15) { credit(driver, BigDecimal(100), "Вчерашнее пополнение ${it + 1}") }
            // stub.now ends on the live clock again, so later stub records get real times.
            this.now = { now }
            repeat(15) { credit(driver, BigDecimal(10), "Сегодняшнее пополнение ${it + 1}") }
            this.now = Instant::now
        }
        signedIn()
        tab("Кошелёк")
        rule.waitForText("1\u00A0650\u00A0₽")
        rule.onNodeWithText("История операций").performClick()
        rule.waitForText("Сегодня")
        rule.onNodeWithText("Сегодняшнее пополнение 15").assertExists()
        // Page two (the first 20 are newest first) comes when the list is scrolled to its end.
        val list = rule.onNode(hasScrollAction())
        // The first page of 20 holds today's 15 and yesterday's entries 15 down to 11, newest
        // first, so «Вчера» and entry 11 are reachable without a second page.
        list.performScrollToNode(hasText("Вчера"))
        list.performScrollToNode(hasText("Вчерашнее пополнение 11"))
        // hasText matches the whole text by default, so «… 1» does not match 10–15. The scroll is
        // retried until page two brings entry 1 in.
        rule.waitUntil(15_000) { runCatching { list.performScrollToNode(hasText("Вчерашнее пополнение 1")) }.isSuccess }
    }

    @Test
    fun aSettingsToggleSurvivesARestartAndClearingKeepsTheActiveWaybillsDocument() {
        grantAppPermissions()
        storeSession()
        // A balance of 1000 lets the repository start a waybill directly, before any launch; its
        // id names the document that must survive clearing.
        stub.edit { credit(stub.driver(), BigDecimal(1000)) }
        val active = runBlocking { DataGraph(context).repository.initiateWaybill(InitiateWaybillRequest(oneTimeAccept = true)) }
        // Two cached documents named «<id>@current.pdf» are written, and only the active waybill's
        // one is expected to remain.
        val epl = File(context.filesDir, "epl").apply { mkdirs() }
        val kept = File(epl, "${active.id}@current.pdf").apply { writeText("%PDF active") }
        val old = File(epl, "older@current.pdf").apply { writeText("%PDF older waybill") }
        launch()
        tab("Настройки")
        rule.onNodeWithText("Уведомления").performClick()
        // The first toggle starts on, since close switches the sound back on after every test, and
        // is then switched off.
        rule.onAllNodes(isToggleable()).onFirst().assertIsOn().performClick()
        firstToggleOff()

        rule.onNodeWithText("Хранилище").performClick()
        // The sizes are measured first; a spinner stands in the button's place meanwhile.
        rule.waitForText("Очистить хранилище")
        rule.onNodeWithText("Очистить хранилище").performClick()
        rule.waitForText("Документ действующего путевого листа сохраним")
        rule.onNodeWithText("Очистить").performClick()
        // Polls up to 15 s for the older waybill's document to be deleted; the active one must
        // still be there afterwards.
        rule.waitUntil(15_000) { !old.exists() }
        assertTrue(kept.exists())
        gone("Очистить хранилище?")

        // Closing the scenario and launching anew makes the screen read the switch back from the
        // DataStore, which outlives the activity.
        scenario?.close()
        launch(skipUpdate = false)
        rule.waitForText("Путевой лист")
        tab("Настройки")
        rule.onNodeWithText("Уведомления").performClick()
        firstToggleOff()
    }

    /** The switch shows the stored value, read back from the DataStore. */
    private fun firstToggleOff() = rule.waitUntil(15_000) { runCatching { rule.onAllNodes(isToggleable()).onFirst().assertIsOff() }.isSuccess }

    @Test
    fun aNotificationFromTheServerShowsAsABannerAndIsMarkedRead() {
        signedIn()
        rule.waitForText("Путевой лист")
        // The feed's first load is what is already there: only what comes after it is a banner.
        rule.waitUntil(15_000) { var n = 0; scenario!!.onActivity { n = ViewModelProvider(it)[NotificationsViewModel::class.java].items.size }; n > 0 }
        val driver = stub.driver()
        // Added after that first load, so the app treats it as new and shows it as a banner.
        stub.edit { notify(driver, "verification_approved", "Автомобиль подтверждён", "Данные автомобиля проверены.") }
        rule.waitForText("Автомобиль подтверждён")
        // Showing the banner marks the notification read on the stub. Stub state is read inside
        // stub.edit, as everywhere in these tests.
        rule.waitUntil(15_000) { stub.edit { driver.notifications.first().read } }
        // A tap on the banner opens the feed on the profile tab.
        rule.onNodeWithText("Автомобиль подтверждён").performClick()
        rule.waitForText("Прочитать все")
    }

    @Test
    fun theAutoDialogsComeOneAtATime() {
        // A subscription ending in two days: its notice waits behind the update offer.
        stub.edit {
            val driver = stub.driver()
            // The subscription started 28 days ago and ends two days from now. The notice expected
            // below reads «через 3 дня» for this end time.
            driver.subscription = Subscription("sub-test", terms.first(), Instant.now() - Duration.ofDays(28), Instant.now() + Duration.ofDays(2))
        }
        signedIn(skipUpdate = false)
        rule.waitForText("Доступна новая версия")
        // While the update offer is up, the subscription notice is not in the tree at all. The
        // dialogs come one after another, not stacked.
        assertEquals(0, rule.onAllNodesWithText("Подписка заканчивается").fetchSemanticsNodes().size)
        rule.onNodeWithText("Пропустить").performClick()
        rule.waitForText("Подписка заканчивается через 3 дня")
        gone("Доступна новая версия")
        rule.onNodeWithText("Позже").performClick()
        gone("Подписка заканчивается")
    }

    @Test
    fun theUpdateOfferAndReinstallFromSettingsOpenTheReleaseDownload() {
        signedIn(skipUpdate = false)
        rule.waitForText("Доступна новая версия")
        rule.onNodeWithText("Обновить").performClick()
        // Each of the two buttons has to open a link the stub serves.
        stub.assertOpenedLinkIsServed()
        tab("Настройки")
        rule.onNodeWithText("О приложении").performClick()
        rule.tap("Переустановить приложение")
        rule.waitForText("Скачать")
        rule.onNodeWithText("Скачать").performClick()
        stub.assertOpenedLinkIsServed()
    }

    @Test
    fun logoutFromSettingsReturnsToSignIn() {
        signedIn()
        tab("Настройки")
        rule.onNodeWithText("Выйти из аккаунта").performClick()
        rule.onNodeWithText("Выйти").performClick()
        // Logging out ends on the sign-in screen, recognised by its phone number label.
        rule.waitForText("Номер телефона")
    }
}
