/*
 * Runs the waybill flow in MainActivity against the stub server. It covers the one-time and
 * over-package payment dialogs, a refused photo control bought again, and a whole bus trip through
 * the medical check, photo control, document viewer, return and history. open grants permissions,
 * places a GPS fix at a med point, stores a session and launches. From there the tests move time
 * by hand: waitForText and advance step the compose clock and idle the main looper together.
 * subscribe and stub.edit seed the driver before or between steps, and assertions read the stub's
 * waybills back to check what the app sent.
 */
package ru.torreza.blackgroup.greeenway.ui.main

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.math.BigDecimal
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.torreza.blackgroup.greeenway.MainActivity
import ru.torreza.blackgroup.greeenway.stub.Plan
import ru.torreza.blackgroup.greeenway.stub.Subscription
import ru.torreza.blackgroup.greeenway.stub.a
import ru.torreza.blackgroup.greeenway.stub.o
import ru.torreza.blackgroup.greeenway.testing.StubServerRule
import ru.torreza.blackgroup.greeenway.testing.StubServerRule.Companion.BUS_PHONE
import ru.torreza.blackgroup.greeenway.testing.StubServerRule.Companion.BUS_PIN
import ru.torreza.blackgroup.greeenway.testing.driveMedExamToComplaints
import ru.torreza.blackgroup.greeenway.testing.grantAppPermissions
import ru.torreza.blackgroup.greeenway.testing.jpegFile
import ru.torreza.blackgroup.greeenway.testing.storeSession
import ru.torreza.blackgroup.greeenway.ui.main.waybill.EplViewModel
import ru.torreza.blackgroup.greeenway.ui.main.waybill.EplViewerState

/** The waybill tab through MainActivity, signed in, against the stub server. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w392dp-h850dp-xxhdpi")
class WaybillTabTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Captured in open through onActivity. It is used to get the view model and to answer the
     * camera intents the screen starts.
     */
    private lateinit var activity: MainActivity

    /** Signed in as [phone], at a medical point (so the geo check passes), on the waybill tab. */
    private fun open(phone: String = StubServerRule.PHONE, pin: String = StubServerRule.PIN) {
        grantAppPermissions()
        // A single GPS fix inside a med point's zone, so the location check before a waybill
        // passes.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location("gps").apply { latitude = 55.7575; longitude = 37.6131; accuracy = 5f; time = System.currentTimeMillis() },
        )
        storeSession(phone, pin)
        stub.launchApp().onActivity { activity = it }
        // The seeded taxi driver has a service message over the main screen until it is acknowledged.
        if (phone == StubServerRule.PHONE) tap("Понятно")
        waitForText("Получить путевой лист")
    }

    /** Lets the main looper's clock run (timeouts, delays) while the stub answers, until [text] shows. */
    private fun waitForText(text: String, timeoutMs: Long = 30_000) {
        // Unlike the shared rule.waitForText, this loop moves time itself. Each pass advances the
        // compose clock 100 ms and idles the looper 100 ms, so delays fire even with autoAdvance
        // off. It fails naming the text after timeoutMs of wall time.
        val until = System.currentTimeMillis() + timeoutMs
        while (rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < until) { "no «$text» on screen" }
            rule.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.waitForIdle()
        }
    }

    private fun tap(text: String) {
        waitForText(text)
        // Matches by substring and takes the first node, since a text can appear in more than one
        // place.
        val node = rule.onAllNodesWithText(text, substring = true).onFirst()
        runCatching { node.performScrollTo() } // the exam screens do not scroll
        node.performClick()
        // Half a second of controlled time lets the tap's effects play out before the next step.
        advance(500)
    }

    private fun dialogTap(text: String) {
        waitForText(text)
        // Only nodes inside a dialog count, so a button text that also appears on the screen
        // behind is never the one hit.
        rule.onAllNodes(hasText(text, substring = true) and hasAnyAncestor(isDialog())).onFirst().performClick()
        rule.waitForIdle()
    }

    /**
     * Moves time in 250 ms steps. ms / 250 truncates, so 5_250 gives 21 steps and anything under
     * 250 gives none.
     */
    private fun advance(ms: Long) = repeat((ms / 250).toInt()) {
        rule.mainClock.advanceTimeBy(250)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        rule.waitForIdle()
    }

    /**
     * Gives the driver a 30-day subscription on the first seeded plan, starting at the stub's now.
     * medUsed presets how many med checks the package has already used.
     */
    private fun subscribe(phone: String, medUsed: Int = 0) = stub.edit {
        val d = stub.driver(phone)
        val plan = Plan(seed.o("subscription")!!.a("terms")[0] as JsonObject)
        d.subscription = Subscription("sub-test", plan, now(), now().plus(Duration.ofDays(30))).apply { this.medUsed = medUsed }
    }

    @Test
    fun unpaidDriverIsOfferedTheOneTimeWaybillThenRefusedForFunds() {
        open()
        tap("Получить путевой лист")
        waitForText("Разовый путевой лист")
        dialogTap("Оплатить")
        // The price is above the driver's balance, so the dialog states the shortfall, and the
        // stub holds no waybill.
        waitForText("Недостаточно средств")
        rule.onNodeWithText("не хватает 150", substring = true).assertExists()
        assertTrue(stub.driver().waybills.isEmpty())
    }

    @Test
    fun medOverageConsentRetriesTheStartWithTheFlag() {
        // With 60 checks already used, the next one falls outside the package, so starting first
        // asks for consent to pay for it.
        subscribe(StubServerRule.PHONE, medUsed = 60)
        stub.edit { credit(stub.driver(), BigDecimal("100")) }
        open()
        tap("Получить путевой лист")
        waitForText("Осмотр сверх пакета")
        assertTrue(stub.driver().waybills.isEmpty())
        dialogTap("Оплатить")
        waitForText("Медицинский осмотр")
        // The balance drops from 100 to 20.00 once the start is retried with the consent flag, so
        // the stub charged 80 for the check.
        assertEquals(BigDecimal("20.00"), stub.driver().balance)
        assertEquals(1, stub.driver().waybills.size)
    }

    /** Takes a return photo: the camera app writes a JPEG to the FileProvider URI the screen handed it. */
    private fun takeReturnPhoto() {
        rule.onAllNodesWithContentDescription("Сделать фото").onFirst().performScrollTo().performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // The screen passes its output URI in EXTRA_OUTPUT. The test writes the JPEG there and
        // only then returns RESULT_OK, as a camera app would.
        val uri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(jpegFile(app).readBytes()) }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        rule.waitForIdle()
    }

    /** The medical check with every device photo; the exams animate without end, so time then moves only when the test says. */
    private fun passMedExam() {
        // With autoAdvance off, the endless animations cannot keep the rule from going idle; all
        // time from here moves through advance.
        rule.mainClock.autoAdvance = false
        driveMedExamToComplaints(::advance, ::tap)
        // A further 21 steps of 250 ms before «Продолжить» is tapped.
        advance(5_250)
        tap("Продолжить")
        waitForText("Фотоконтроль авто")
    }

    private fun passPhotoControl(km: String) {
        tap("Начать фотоконтроль")
        // Five shots, with a second of advanced time after each.
        repeat(5) {
            rule.onNodeWithContentDescription("Сделать снимок").performClick()
            advance(1_000)
        }
        tap("Всё хорошо, далее")
        // The screen's only text field takes the odometer reading.
        rule.onNode(hasSetTextAction()).performTextInput(km)
        advance(250)
        tap("Отправить")
    }

    @Test
    fun rejectedPhotoControlIsRetakenAfterABoughtAttempt() {
        subscribe(StubServerRule.PHONE)
        // A balance of 30 is 20 short of the 50 the attempt costs, which the first payment below
        // reports.
        stub.edit { credit(stub.driver(), BigDecimal("30")) }
        open()
        tap("Получить путевой лист")
        waitForText("Медицинский осмотр")
        passMedExam()
        // The odometer moved on since the app read the mileage policy: the mechanic refuses 48 500 km.
        stub.edit { stub.driver().mileage += 500 }
        passPhotoControl("48500")
        waitForText("Техосмотр: не допущен")
        tap("Ещё попытка фотоконтроля")
        // The clock runs on its own again for the payment dialogs.
        rule.mainClock.autoAdvance = true
        dialogTap("Оплатить 50")
        waitForText("не хватает 20")
        dialogTap("Понятно")
        // Topped up by 20, so 30 + 20 = 50 pays the attempt exactly and leaves 0.00.
        stub.edit { credit(stub.driver(), BigDecimal("20")) }
        tap("Ещё попытка фотоконтроля")
        dialogTap("Оплатить 50")
        waitForText("Попытка оплачена")
        val w = stub.driver().waybills.single()
        // After paying, med stays approved, tech is back to draft and no further attempt is
        // required.
        assertEquals(listOf("approved", "draft", false), listOf(w.med.status, w.tech.status, w.techAttemptRequired))
        assertEquals(BigDecimal("0.00"), stub.driver().balance)
        dialogTap("Понятно")
        tap("Пройти осмотры")
        waitForText("Начать фотоконтроль")
    }

    @Test
    fun busTripThroughBothExamsFormsAnEplThenClosesWithTheReturnAndListsItInHistory() {
        stub.edit {
            val d = stub.driver(BUS_PHONE)
            d.mustChangePin = false
            d.mustAcceptPolicy = false
            d.window = "22:00" to "02:00"
            // The bus driver gets the taxi driver's seeded address.
            d.address = stub.driver().address
            d.mileage = 1_000 // the readings below: 1200 at the photo control, 1100 refused and 1250 taken at the return
        }
        subscribe(BUS_PHONE)
        open(BUS_PHONE, BUS_PIN)
        tap("Получить путевой лист")
        waitForText("Параметры рейса")
        tap("Перевозка для собственных нужд")
        tap("Городское")
        // The route field is found by its «Маршрут» label together with its set-text action.
        rule.onNode(hasSetTextAction() and hasText("Маршрут")).performTextInput("Депо — Тверская")
        tap("Получить путевой лист")
        waitForText("Медицинский осмотр")
        // Read once the med screen shows: the choices above reached the stub as transportKind
        // own_needs and the typed route.
        val trip = stub.driver(BUS_PHONE).waybills.single().trip
        assertEquals(JsonPrimitive("own_needs"), trip["transportKind"])
        assertEquals(JsonPrimitive("Депо — Тверская"), trip["route"])

        passMedExam()
        assertEquals("approved", stub.driver(BUS_PHONE).waybills.single().med.status)
        passPhotoControl("1200")
        waitForText("Открыть ЭПЛ")
        rule.mainClock.autoAdvance = true
        // Passing both checks leaves the waybill formed on the stub.
        assertEquals("formed", stub.driver(BUS_PHONE).waybills.single().status)

        // Closed while the document is still coming (the stub held), the viewer stays closed.
        val epl = ViewModelProvider(activity)[EplViewModel::class.java]
        val cache = File(app.filesDir, "epl")
        // The tab prefetches the formed document: it lands first, so it cannot refill the cleared cache.
        rule.waitUntil(15_000) { cache.listFiles().orEmpty().any { it.name.endsWith(".pdf") } }
        // Wiping the cache, opening the viewer and closing it all happen in one stub.edit block.
        // The viewer is therefore caught in Downloading and closed before the request is answered.
        stub.edit {
            cache.deleteRecursively()
            tap("Открыть ЭПЛ")
            assertTrue(epl.state is EplViewerState.Downloading)
            rule.onAllNodesWithContentDescription("Закрыть").onLast().performClick()
        }
        // Once the stub lets go, the download still completes and writes a PDF, yet the state
        // stays Hidden.
        rule.waitUntil(15_000) { cache.listFiles().orEmpty().any { it.name.endsWith(".pdf") } }
        advance(500)
        assertEquals(EplViewerState.Hidden, epl.state)

        tap("Открыть ЭПЛ")
        waitForText("Электронный путевой лист")
        rule.waitUntil(15_000) { epl.state is EplViewerState.Viewing }
        // PdfRenderer has no native side under Robolectric: the downloaded document is checked instead of its pages.
        assertTrue((epl.state as EplViewerState.Viewing).file.readText().startsWith("%PDF"))
        rule.onAllNodesWithContentDescription("Закрыть").onLast().performClick()
        rule.waitForIdle()
        assertEquals(EplViewerState.Hidden, epl.state)

        tap("Закрыть путевой лист")
        // The confirming «Закрыть» is taken from the dialog, since the same text names other
        // controls on screen.
        rule.onNode(hasText("Закрыть") and hasAnyAncestor(isDialog())).performClick()
        waitForText("Возврат с линии")
        takeReturnPhoto()
        val mileage = rule.onNode(hasSetTextAction())
        mileage.performTextInput("1100")
        tap("Отправить")
        // 1100 is below the 1200 given at the photo control, so the stub refuses it and the
        // waybill stays returnPending.
        waitForText("Пробег не может быть меньше 1 200 км")
        assertTrue(stub.driver(BUS_PHONE).waybills.single().returnPending)
        mileage.performTextClearance()
        mileage.performTextInput("1250")
        rule.onNodeWithText("Отправить").performClick() // not the hint «Отправить можно позже…»
        waitForText("· Закрыт")
        // The accepted reading is stored on the stub, and the history lists the closed waybill as
        // №1.
        assertEquals(1250, stub.driver(BUS_PHONE).waybills.single().returnMileage)
        rule.onNodeWithText("№1").assertExists()
    }
}
