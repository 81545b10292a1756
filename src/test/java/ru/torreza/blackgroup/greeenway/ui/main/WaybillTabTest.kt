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
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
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
    private lateinit var activity: MainActivity

    /** Signed in as [phone], at a medical point (so the geo check passes), on the waybill tab. */
    private fun open(phone: String = StubServerRule.PHONE, pin: String = StubServerRule.PIN) {
        grantAppPermissions()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location("gps").apply { latitude = 55.7575; longitude = 37.6131; accuracy = 5f; time = System.currentTimeMillis() },
        )
        storeSession(phone, pin)
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // The seeded taxi driver has a service message over the main screen until it is acknowledged.
        if (phone == StubServerRule.PHONE) tap("Понятно")
        waitForText("Получить путевой лист")
    }

    /** Lets the main looper's clock run (timeouts, delays) while the stub answers, until [text] shows. */
    private fun waitForText(text: String, timeoutMs: Long = 30_000) {
        val until = System.currentTimeMillis() + timeoutMs
        while (rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < until) { "no «$text» on screen" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.waitForIdle()
        }
    }

    private fun tap(text: String) {
        waitForText(text)
        rule.onAllNodesWithText(text, substring = true).onFirst().performScrollTo().performClick()
        rule.waitForIdle()
    }

    private fun dialogTap(text: String) {
        waitForText(text)
        rule.onAllNodes(hasText(text, substring = true) and hasAnyAncestor(isDialog())).onFirst().performClick()
        rule.waitForIdle()
    }

    private fun advance(ms: Long) = repeat((ms / 250).toInt()) {
        rule.mainClock.advanceTimeBy(250)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        rule.waitForIdle()
    }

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
        waitForText("Недостаточно средств")
        rule.onNodeWithText("не хватает 150", substring = true).assertExists()
        assertTrue(stub.driver().waybills.isEmpty())
    }

    @Test
    fun medOverageConsentRetriesTheStartWithTheFlag() {
        subscribe(StubServerRule.PHONE, medUsed = 60)
        stub.edit { credit(stub.driver(), BigDecimal("100")) }
        open()
        tap("Получить путевой лист")
        waitForText("Осмотр сверх пакета")
        assertTrue(stub.driver().waybills.isEmpty())
        dialogTap("Оплатить")
        waitForText("Медицинский осмотр")
        assertEquals(BigDecimal("20.00"), stub.driver().balance)
        assertEquals(1, stub.driver().waybills.size)
    }
}
