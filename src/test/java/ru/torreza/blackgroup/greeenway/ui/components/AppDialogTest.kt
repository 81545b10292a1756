/*
 * Hosts AppDialog in a bare ComponentActivity under LocalDialogsSuppressed. While the dialog is
 * shown, clicking confirm must call onConfirm once, and DialogPresence.open must count the dialog.
 * Once suppression turns true, the dialog must leave the screen and the count must return to zero.
 */
package ru.torreza.blackgroup.greeenway.ui.components

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class AppDialogTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun dialogConfirmsAndStaysSilentWhileSuppressed() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Registers ComponentActivity with Robolectric's package manager so that ActivityScenario
        // can resolve and launch it.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        // Compose state, so changing it recomposes the provider with the new value.
        val suppressed = mutableStateOf(false)
        var confirmed = 0
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent {
                CompositionLocalProvider(LocalDialogsSuppressed provides suppressed.value) {
                    // SettingsTab's parameter names (confirmLabel/dismissLabel).
                    AppDialog(title = "Выйти?", message = "Нужен PIN", confirmLabel = "Выйти", dismissLabel = "Отмена",
                        onConfirm = { confirmed++ }, onDismiss = {})
                }
            }
        }
        rule.onNodeWithText("Нужен PIN").assertExists()
        // A dialog on screen counts itself in DialogPresence.open.
        assertEquals(1, DialogPresence.open)
        rule.onNodeWithText("Выйти").performClick()
        // One click calls onConfirm exactly once.
        assertEquals(1, confirmed)

        suppressed.value = true
        // Waits for the recomposition caused by the state change before checking.
        rule.waitForIdle()
        rule.onNodeWithText("Выйти?").assertDoesNotExist()
        // A suppressed dialog leaves the screen and no longer counts as open.
        assertEquals(0, DialogPresence.open)
    }
}
