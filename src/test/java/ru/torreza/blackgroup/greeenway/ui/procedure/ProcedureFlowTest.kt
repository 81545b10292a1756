/*
 * Runs the exam screens inside a bare ComponentActivity that hosts DevSandboxLayer. Each test
 * opens a screen by passing DevSandbox an intent with a dev_screen extra, then steps the compose
 * clock by hand, 250 ms at a time. Results are read from on-screen text and from counts of cache
 * files by name prefix (med_, tech_). Each test empties the cache before it starts, so those
 * counts begin at zero. DevSandbox is closed and failSubmit reset after every test.
 */
package ru.torreza.blackgroup.greeenway.ui.procedure

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import ru.torreza.blackgroup.greeenway.testing.driveMedExamToComplaints
import ru.torreza.blackgroup.greeenway.ui.dev.DevSandbox
import ru.torreza.blackgroup.greeenway.ui.dev.DevSandboxLayer

/** The exams as the dev sandbox runs them: opened by the `dev_screen` intent, submitted by its fake submit. */
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class ProcedureFlowTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun openActivity() {
        DevSandbox.close()
        // Emptying the cache makes every count from cached start at zero.
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        // Registers ComponentActivity with Robolectric's package manager so that
        // ActivityScenario.launch can resolve it.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent { MaterialTheme { DevSandboxLayer() } }
        }
        // The exam screens animate without end (REC dot, pulses): time moves only when a test says so.
        rule.mainClock.autoAdvance = false
    }

    /** The sandbox is one object for the whole test run: later tests start without it. */
    @After
    fun closeSandbox() {
        DevSandbox.close()
        // failSubmit lives on the shared object, so it is reset here or it would carry over into
        // later tests.
        DevSandbox.failSubmit = false
    }

    private fun open(id: String) {
        DevSandbox.handleIntent(Intent().putExtra("dev_screen", id))
        // One second of manual clock lets the opened screen compose and settle.
        advance(1_000)
    }

    private fun advance(ms: Long) {
        // Whole 250 ms steps, rounded down. For example, 5_250 gives 21 steps, and anything under
        // 250 advances nothing.
        repeat((ms / 250).toInt()) {
            rule.mainClock.advanceTimeBy(250)
            // Idling after each step lets recomposition and launched effects finish before the
            // clock moves again.
            rule.waitForIdle()
        }
    }

    private fun tap(text: String) {
        rule.onNodeWithText(text).performClick()
        advance(500)
    }

    /**
     * listFiles gives null if the directory cannot be listed; orEmpty turns that into a count of
     * 0.
     */
    private fun cached(prefix: String) = context.cacheDir.listFiles { f -> f.name.startsWith(prefix) }.orEmpty().size

    /** Connects, starts the recording and takes the three device photos; ends on the complaints step, unlocked. */
    private fun runMedToComplaints() {
        // The shared driver gets this test's advance and tap, so it moves the same manual clock.
        driveMedExamToComplaints(::advance, ::tap)
        rule.onNodeWithText("Жалобы имеются?", substring = true).assertExists()
        // 21 steps of clock time so the complaints step unlocks.
        advance(5_250)
    }

    @Test
    fun fullProcedureRunsTheMedicalExamToItsEndThenThePhotoControl() {
        open("procedure")
        runMedToComplaints()
        // Every med_exam_ and med_audio_ name also starts with med_, so subtracting them leaves
        // the three photos.
        assertEquals(3, cached("med_") - cached("med_exam_") - cached("med_audio_"))
        tap("Продолжить")
        rule.onNodeWithText("Отправляем медику…").assertExists()
        advance(2_500)
        // Sent: the temporary files are gone and the host moved on to the photo control.
        assertEquals(0, cached("med_"))
        rule.onNodeWithText("Фотоконтроль авто").assertExists()
        rule.onNodeWithContentDescription("Закрыть").performClick()
        advance(500)
        rule.onNodeWithText("Песочница экранов").assertExists()
    }

    @Test
    fun brokenRecordingIsNotSentAndCanOnlyBeDiscarded() {
        open("med")
        runMedToComplaints()
        // Deleting the recording files before sending is what makes the recording unusable.
        context.cacheDir.listFiles { f -> f.name.startsWith("med_exam_") }!!.forEach { it.delete() }
        tap("Продолжить")
        advance(500)
        rule.onNodeWithText("Запись прервалась, отправить её нельзя. Нужно пройти осмотр заново.").assertExists()
        rule.onNodeWithText("Повторить").assertDoesNotExist()
        tap("Пройти заново")
        // Discarding removes every med_ file, recording and photos alike.
        assertEquals(0, cached("med_"))
        rule.onNodeWithText("Медицинский осмотр").assertExists()
    }

    // Instrumented, the screen's clock (System.currentTimeMillis) is Robolectric's, which the test moves.
    @Test
    @Config(instrumentedPackages = ["ru.torreza.blackgroup.greeenway.ui.procedure.med"])
    fun timeLimitAbortsTheExam() {
        open("med")
        advance(15_250)
        tap("Начать медицинский осмотр")
        advance(3_000)
        // The screen's package is instrumented, so this moves the System.currentTimeMillis it
        // reads. Five minutes pass there while the compose clock moves only the one second that
        // follows.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        advance(1_000)
        rule.onNodeWithText("Время вышло").assertExists()
        // An aborted exam leaves no med_ files behind.
        assertEquals(0, cached("med_"))
        tap("Понятно")
        rule.onNodeWithText("Песочница экранов").assertExists()
    }

    @Test
    fun photoControlTakesFiveViewsRefusesMileageAbovePolicyAndSubmits() {
        open("tech")
        tap("Начать фотоконтроль")
        repeat(5) {
            rule.onNodeWithContentDescription("Сделать снимок").performClick()
            advance(1_000)
        }
        // Each of the five captures writes one tech_ file.
        assertEquals(5, cached("tech_"))
        tap("Всё хорошо, далее")
        val field = rule.onNode(hasSetTextAction())
        // 125 001 is one km above the 125 000 limit, which disables sending.
        field.performTextInput("125001")
        advance(250)
        rule.onNodeWithText("Не больше 125 000 км").assertExists()
        rule.onNodeWithText("Отправить").assertIsNotEnabled()
        // The field is cleared first because performTextInput adds to the text the field already
        // holds.
        field.performTextClearance()
        field.performTextInput("120000")
        advance(250)
        rule.onNodeWithText("Отправить").assertIsEnabled()
        tap("Отправить")
        rule.onNodeWithText("Отправляем фотоконтроль…").assertExists()
        advance(2_500)
        rule.onNodeWithText("Песочница экранов").assertExists()
    }
}
