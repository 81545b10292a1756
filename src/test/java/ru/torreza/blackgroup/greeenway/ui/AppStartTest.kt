/*
 * Launches MainActivity through StubServerRule and drives it with the Compose test helpers. The
 * screen and stage are read from the activity's AuthUiState. Before launch, each test shapes what
 * the app will find: it edits the server state, stores a session, grants permissions or swaps the
 * seed. Each flow ends by checking both the text on screen and the server's state, such as
 * sessions, PINs, flags, service messages and geo points.
 */
package ru.torreza.blackgroup.greeenway.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.torreza.blackgroup.greeenway.MainActivity
import ru.torreza.blackgroup.greeenway.core.storage.SecureTokenStorage
import ru.torreza.blackgroup.greeenway.stub.StubServer
import ru.torreza.blackgroup.greeenway.testing.StubServerRule
import ru.torreza.blackgroup.greeenway.testing.authState
import ru.torreza.blackgroup.greeenway.testing.enterPin
import ru.torreza.blackgroup.greeenway.testing.grantAppPermissions
import ru.torreza.blackgroup.greeenway.testing.signIn
import ru.torreza.blackgroup.greeenway.testing.storeSession
import ru.torreza.blackgroup.greeenway.testing.tap
import ru.torreza.blackgroup.greeenway.testing.waitForText
import ru.torreza.blackgroup.greeenway.ui.auth.AppScreen
import ru.torreza.blackgroup.greeenway.ui.auth.AuthStage
import ru.torreza.blackgroup.greeenway.ui.auth.AuthUiState

/** The app as the manifest starts it (GreenWayApp, MainActivity → RootScreen) against the stand-in server. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w392dp-h850dp-xxhdpi")
class AppStartTest {
    /**
     * Order 0 makes the server rule the outer one: it starts before the compose rule and ends
     * after it.
     */
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Set only by launch(); reading state before that throws.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch() {
        scenario = stub.launchApp()
    }

    private val state: AuthUiState
        get() {
            var s: AuthUiState? = null
            // onActivity runs the block before it returns, so s is set by the time the !! is
            // reached.
            scenario.onActivity { s = it.authState }
            return s!!
        }

    private fun waitForScreen(screen: AppScreen) = compose.waitUntil(15_000) { state.screen == screen }

    /**
     * Matches by substring and reports whether any node with that text exists.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun coldStartShowsTheSignInScreen() {
        launch()
        compose.waitForText("Номер телефона")
        assertEquals(AppScreen.AUTH, state.screen)
        assertEquals(AuthStage.PHONE, state.stage)
    }

    @Test
    fun wrongPinShowsTheServersMessageAndStaysThenTheRightPinReachesMain() {
        // Permissions are granted before launch, so a successful sign-in goes to the main screen
        // instead of the permissions gate.
        grantAppPermissions()
        launch()
        compose.signIn(pin = "0000")
        compose.waitForText("Неверный номер телефона или PIN-код.")
        assertEquals(AuthStage.PIN, state.stage)
        // A rejected PIN is cleared from the state, and the stage stays on PIN entry.
        assertEquals("", state.pin)

        compose.enterPin(StubServerRule.PIN)
        compose.tap("Войти")
        waitForScreen(AppScreen.MAIN)
        // Exactly one server session exists for the phone, so the rejected attempt opened none.
        assertEquals(1, stub.edit { sessions.count { it.driver.phone == StubServerRule.PHONE } })
    }

    @Test
    fun storedSessionStartsSignedInShowsTheServiceMessageAndLogsAppOpen() {
        grantAppPermissions()
        // The session is stored before launch, so the app starts signed in.
        storeSession()
        launch()
        waitForScreen(AppScreen.MAIN)
        assertFalse(shown("Номер телефона"))
        // The seeded driver has one service message: it covers the main screen until acknowledged.
        compose.waitForText("Плановые работы")
        compose.tap("Понятно")
        // Acknowledging the message removes it on the server, not just on screen.
        compose.waitUntil(15_000) { stub.edit { stub.driver().serviceMessages.isEmpty() } }
        compose.waitUntil(5_000) { !shown("Плановые работы") }
        // The driver's geo log is on: opening the app on the main screen sends an app-open point.
        compose.waitUntil(20_000) { stub.edit { stub.driver().geoPoints.values.any { "app-open" in it.toString() } } }
    }

    @Test
    fun topBannerAsksForThePrtoWindowAndLeadsToIt() {
        // The bus driver's policy and PIN-change demands are cleared, so the stored session
        // reaches the main screen where the banner is shown.
        stub.edit { stub.driver(StubServerRule.BUS_PHONE).apply { mustAcceptPolicy = false; mustChangePin = false } }
        grantAppPermissions()
        storeSession(StubServerRule.BUS_PHONE, StubServerRule.BUS_PIN)
        launch()
        compose.waitForText("Укажите окно ПРТО и место стоянки!")
        compose.onNodeWithText("Укажите окно ПРТО и место стоянки!").performClick()
        compose.waitForText("Окно ПРТО")
    }

    @Test
    fun sessionRevokedOverRealtimeReturnsToSignIn() {
        // A service message on screen holds every dialog back, the «Сеанс завершён» one too.
        stub.edit { stub.driver().serviceMessages.clear() }
        // Permissions are granted before launch, so the stored session opens straight on the main
        // screen.
        grantAppPermissions()
        storeSession()
        launch()
        waitForScreen(AppScreen.MAIN)
        // The realtime channel opens on the main screen.
        compose.waitUntil(15_000) { stub.edit { listeners.isNotEmpty() } }
        // Revoking the only session is what the client hears over the channel.
        stub.edit { revoke(sessions.single()) }
        compose.waitForText("Сеанс завершён")
        assertEquals(AppScreen.AUTH, state.screen)
        // The stored token is gone too, so a restart would not sign back in.
        assertFalse(SecureTokenStorage(ApplicationProvider.getApplicationContext()).hasSession())
    }

    @Test
    fun requiredUpdateShowsTheUpdateScreenInsteadOfSignInAndOpensTheDownload() {
        // The same seed with a minimum version above this build's (135).
        val seed = Json.parseToJsonElement(StubServer.DEFAULT_SEED.readText()).jsonObject
        // Only app.minVersionCode is replaced, with 200; every other seed key is kept.
        val app = JsonObject(seed.getValue("app").jsonObject + ("minVersionCode" to JsonPrimitive(200)))
        val file = File.createTempFile("seed", ".json").apply { writeText(JsonObject(seed + ("app" to app)).toString()) }
        // The rule's server is stopped to free the port, so a server with the new seed can take
        // the same port.
        stub.server.stop()
        val server = StubServer.start(StubServerRule.port, file)
        try {
            launch()
            compose.waitForText("Необходимо обновить приложение")
            assertEquals(AppScreen.UPDATE, state.screen)
            assertTrue(state.updateRequired)
            assertFalse(shown("Номер телефона"))
            compose.onNodeWithText("Обновить").performClick()
            // The update button must start an ACTION_VIEW that the running server answers with
            // 200.
            stub.assertOpenedLinkIsServed()
        } finally {
            server.stop()
        }
    }

    @Test
    fun permissionsGateAsksAfterSignInThenOpensMain() {
        // No permissions are granted, so a sign-in lands on the permissions gate.
        launch()
        compose.signIn()
        compose.waitForText("Разрешения")
        assertEquals(AppScreen.PERMISSIONS, state.screen)
        // The service message of the seeded driver shows over every screen first.
        compose.waitForText("Плановые работы")
        compose.tap("Понятно")
        // Permissions are granted only now, so the gate finds them when «Продолжить» is tapped.
        grantAppPermissions()
        compose.onNodeWithText("Продолжить").performClick()
        waitForScreen(AppScreen.MAIN)
    }

    @Test
    fun policyAndForcedPinChangeComeBeforeMain() {
        grantAppPermissions()
        launch()
        // The seeded bus driver must accept the policy and change the PIN before reaching the main
        // screen.
        compose.signIn(StubServerRule.BUS_PHONE, StubServerRule.BUS_PIN)
        compose.waitForText("Условия использования")
        compose.tap("Принимаю")
        compose.waitForText("Придумайте новый PIN-код")
        compose.enterPin("5678")
        compose.tap("Далее")
        compose.waitForText("Повторите новый PIN-код")
        // "5679" differs from "5678", which triggers the mismatch path.
        compose.enterPin("5679")
        compose.tap("Сохранить")
        // A mismatch starts the new PIN over.
        compose.waitForText("PIN-коды не совпадают")
        compose.enterPin("5678")
        compose.tap("Далее")
        compose.waitForText("Повторите новый PIN-код")
        compose.enterPin("5678")
        compose.tap("Сохранить")
        waitForScreen(AppScreen.MAIN)
        val bus = stub.edit { stub.driver(StubServerRule.BUS_PHONE) }
        assertEquals("5678", bus.pin)
        // Both flags are cleared on the server, and the new PIN "5678" is stored there.
        assertFalse(bus.mustAcceptPolicy || bus.mustChangePin)
    }
}
