package ru.torreza.blackgroup.greeenway.testing

import android.Manifest
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import ru.torreza.blackgroup.greeenway.data.DataGraph
import ru.torreza.blackgroup.greeenway.ui.auth.AuthUiState
import ru.torreza.blackgroup.greeenway.ui.auth.AuthViewModel

/**
 * Shared sign-in for tests through MainActivity (ActivityScenario.launch(MainActivity::class.java)
 * with createEmptyComposeRule, or createAndroidComposeRule<MainActivity>()), against [StubServerRule].
 */

/** Waits until a node whose text contains [text] is on screen. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Signs in as a driver does: phone, «Далее», the PIN on the keypad, «Войти». */
fun ComposeTestRule.signIn(phone: String = StubServerRule.PHONE, pin: String = StubServerRule.PIN) {
    waitForText("Номер телефона")
    onNode(hasSetTextAction()).performTextInput(phone)
    tap("Далее")
    enterPin(pin)
    tap("Войти")
}

/** Scrolls the screen to the button (or text) [text] and taps it. */
fun ComposeTestRule.tap(text: String) {
    onNodeWithText(text).performScrollTo().performClick()
}

/** Taps the digits of [pin] on the PIN keypad. */
fun ComposeTestRule.enterPin(pin: String) {
    waitForText("PIN-код")
    pin.forEach { tap(it.toString()) }
}

/** The medical exam up to its complaints question: connect, start the recording, take the three device photos. */
fun driveMedExamToComplaints(advance: (Long) -> Unit, tap: (String) -> Unit) {
    advance(15_250)
    tap("Начать медицинский осмотр")
    advance(3_000)
    repeat(3) {
        advance(5_250)
        tap("Сделать снимок")
        advance(1_500)
    }
}

/**
 * A session stored as an earlier sign-in leaves it: MainActivity launched after this starts signed
 * in. Call it before the launch.
 */
fun storeSession(phone: String = StubServerRule.PHONE, pin: String = StubServerRule.PIN) =
    runBlocking { DataGraph(ApplicationProvider.getApplicationContext()).repository.login(phone, pin) }

/** Grants what the permissions screen asks for: a sign-in then goes straight to the main screen. */
fun grantAppPermissions() = shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.POST_NOTIFICATIONS,
    Manifest.permission.CAMERA,
    Manifest.permission.RECORD_AUDIO,
)

/** The app's sign-in state: the activity's AuthViewModel, the instance RootScreen uses. */
val ComponentActivity.authState: AuthUiState
    get() = ViewModelProvider(this)[AuthViewModel::class.java].state.value
