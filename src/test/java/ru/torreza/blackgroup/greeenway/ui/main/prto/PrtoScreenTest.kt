package ru.torreza.blackgroup.greeenway.ui.main.prto

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.robolectric.Shadows.shadowOf
import ru.torreza.blackgroup.greeenway.MainActivity
import ru.torreza.blackgroup.greeenway.core.documents.MOSCOW
import ru.torreza.blackgroup.greeenway.testing.StubServerRule
import ru.torreza.blackgroup.greeenway.testing.authState
import ru.torreza.blackgroup.greeenway.testing.grantAppPermissions
import ru.torreza.blackgroup.greeenway.testing.storeSession

/** The PRTO screen in the app (MainActivity, signed in) against the stub server. */
@RunWith(AndroidJUnit4::class)
class PrtoScreenTest {
    @get:Rule
    val stub = StubServerRule()

    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var activity: MainActivity

    /**
     * Signed in as [phone]; the notices shown first (service message, update, documents) are closed, then [via]
     * leads to the screen: the PRTO reminder's «Указать», the waybill tab's «Указать окно ПРТО», or the profile.
     */
    private fun open(phone: String, pin: String, via: String) {
        stub.edit { driver(phone)!!.apply { mustAcceptPolicy = false; mustChangePin = false } }
        storeSession(phone, pin)
        grantAppPermissions()
        stub.launchApp().onActivity { activity = it }
        val closers = listOf("Понятно", "Пропустить", "Закрыть") + if (via == "Указать") emptyList() else listOf("Позже")
        val target = if (via == "Профиль") hasContentDescription(via) else hasText(via)
        waitFor {
            closers.filter { shown(it) }.forEach { rule.onNodeWithText(it).performClick() }
            rule.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() && closers.none { shown(it) }
        }
        if (via == "Указать окно ПРТО") tap(via) else rule.onNode(target).performClick()
        if (via == "Профиль") {
            waitFor { shown("Окно ПРТО") }
            tap("Окно ПРТО")
        }
        waitFor { shown("Выбрать на карте") }
    }

    /** Lets the main looper's clock run (debounces, delays) until [done]. */
    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.waitForIdle()
            Thread.sleep(5)
        }
    }

    /** Scrolls [text] into view and on past the bottom bar that covers the screen's lower edge, then taps it. */
    private fun tap(text: String) {
        rule.onNodeWithText(text).performScrollTo()
        rule.onNode(hasScrollAction() and hasAnyDescendant(hasText(text)))
            .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 100 * app.resources.displayMetrics.density) }
        rule.onNodeWithText(text).performClick()
    }

    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /** The time wheel of [size] values (WheelPicker repeats them 1000 times). */
    private fun wheel(size: Int) = rule.onNode(SemanticsMatcher("wheel of $size") {
        it.config.getOrNull(SemanticsProperties.CollectionInfo)?.rowCount == size * 1000
    })

    /** Opens the field's wheels and turns them to [h]:[m]. */
    private fun setTime(field: String, h: Int, m: Int) {
        tap(field)
        wheel(24).performScrollToIndex(500 * 24 + h)
        wheel(60).performScrollToIndex(500 * 60 + m)
        waitFor { shown("%02d:%02d".format(h, m)) }
    }

    @Test
    fun firstWindowAcrossMidnightAndSuggestedAddressAreSavedInMe() {
        open(StubServerRule.BUS_PHONE, StubServerRule.BUS_PIN, "Указать")
        setTime("Начало", 22, 30)
        setTime("Конец", 2, 0)
        waitFor { shown("через полночь", substring = true) }
        rule.onNode(hasSetTextAction()).performTextInput("Тверская")
        waitFor { shown("г Москва, ул Тверская, д 13") }
        tap("г Москва, ул Тверская, д 13")
        // Both fields are set for the first time: saved at once, no confirmation.
        tap("Сохранить")
        waitFor { shown("Сохранено.") }

        // Saved, then /me reloaded: the app's own state holds the new setting.
        waitFor { activity.authState.me?.prtoWindow?.configured == true }
        val me = activity.authState.me!!.prtoWindow!!
        assertEquals("22:30" to "02:00", me.window!!.start to me.window!!.end)
        assertEquals("г Москва, ул Тверская, д 13", me.address!!.text)
        assertEquals(55.7612, me.address!!.latitude!!, 1e-9)
    }

    @Test
    fun aWindowShorterThanTheLimitIsRefusedBeforeSending() {
        open(StubServerRule.BUS_PHONE, StubServerRule.BUS_PIN, "Указать окно ПРТО")
        setTime("Начало", 10, 0)
        setTime("Конец", 11, 0)
        rule.onNodeWithText("Окно должно длиться от 3 до 8 часов.").assertExists()
        rule.onNodeWithText("Сохранить").assertIsNotEnabled()
        tap("Сохранить")
        rule.waitForIdle()
        assertEquals(null, stub.edit { driver(StubServerRule.BUS_PHONE)!!.window })
    }

    @Test
    fun aChangeInsideTheChangeLimitShowsTheServersAllowedTime() {
        open(StubServerRule.PHONE, StubServerRule.PIN, "Профиль")
        // The limit the server keeps after the screen has loaded: only its refusal tells it.
        val allowedAt = stub.edit { now().plus(Duration.ofHours(30)).also { driver(StubServerRule.PHONE)!!.windowChangeAllowedAt = it } }
        setTime("Начало", 21, 0)
        tap("Сохранить")
        // The window was set before: the change asks first and tells when it takes effect.
        waitFor { shown("Новое окно начнёт действовать", substring = true) }
        rule.onNode(hasText("Сохранить") and hasAnyAncestor(isDialog())).performClick()
        val at = allowedAt.atZone(MOSCOW)
        waitFor { shown("Окно уже меняли. Изменить его снова можно", substring = true) }
        assertTrue(shown("%02d:%02d.".format(at.hour, at.minute), substring = true))
        assertEquals("22:00", stub.edit { driver(StubServerRule.PHONE)!!.window!!.first })
    }

    @Test
    fun movingTheMapResolvesAnAddressAndConfirmingFillsTheField() {
        open(StubServerRule.PHONE, StubServerRule.PIN, "Профиль")
        tap("Выбрать на карте")
        // The saved address has its point: the map starts there and resolves it.
        waitFor { shown("г Москва, ул Тверская, д 7") }
        // Drag the map from Тверская, 7 (55.7575, 37.6131) to Тверская, 13 (55.7612, 37.6094).
        val map = findMap(activity.window.decorView)!!
        val degrees = 360.0 / (256.0 * app.resources.displayMetrics.density * Math.pow(2.0, 17.0))
        val dy = ((55.7612 - 55.7575) / (degrees * Math.cos(Math.toRadians(55.7575)))).toFloat()
        val dx = ((37.6131 - 37.6094) / degrees).toFloat()
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f)
            .forEach { (action, k) -> map.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10 + dx * k, 10 + dy * k, 0)) }
        waitFor { shown("г Москва, ул Тверская, д 13") }
        rule.onNodeWithText("Подтвердить адрес").performClick()
        waitFor { shown("Выбрать на карте") }
        rule.onNode(hasSetTextAction() and hasText("г Москва, ул Тверская, д 13")).assertExists()
    }

    private fun findMap(v: View): MapView? = v as? MapView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findMap(g.getChildAt(it)) } }
}
