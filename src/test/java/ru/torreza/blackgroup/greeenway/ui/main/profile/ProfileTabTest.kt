/*
 * Exercises the profile tab in MainActivity against the stub server, signed in as the seeded
 * driver. The sub-screens must show seeded data, a field change with a document photo must become
 * a change request, and a support ticket must carry the log and receive a realtime reply. Before
 * each test, start sets up WorkManager, clears the service message, stores the session, launches,
 * skips the update offer and opens the profile. open and back press through semantics click
 * actions rather than touches. Stub state is read back through stub.edit to check what the app
 * sent.
 */
package ru.torreza.blackgroup.greeenway.ui.main.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.torreza.blackgroup.greeenway.MainActivity
import ru.torreza.blackgroup.greeenway.testing.StubServerRule
import ru.torreza.blackgroup.greeenway.testing.grantAppPermissions
import ru.torreza.blackgroup.greeenway.testing.jpegFile
import ru.torreza.blackgroup.greeenway.testing.storeSession
import ru.torreza.blackgroup.greeenway.testing.waitForText

/** The profile tab as the signed-in driver uses it, through MainActivity against the stand-in server. */
@RunWith(AndroidJUnit4::class)
class ProfileTabTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    /**
     * Set in start; takePhoto goes through it to reach the camera intent the activity started.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun start() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        // Cleared before launch, as the seeded service message would otherwise sit over the main
        // screen.
        stub.edit { stub.driver().serviceMessages.clear() }
        storeSession()
        grantAppPermissions()
        scenario = stub.launchApp()
        // The stub publishes a newer build: its offer comes first over the main screen.
        rule.waitForText("Доступна новая версия")
        rule.onNodeWithText("Пропустить").performClick()
        // Waits up to 15 s for the bottom bar's profile item before clicking it.
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Профиль").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Профиль").performClick()
        rule.waitForText("Иванов Иван Петрович")
    }

    /** Scrolls to [text] and taps it (by its click action: the bottom bar or a banner may cover the spot). */
    private fun open(text: String) {
        rule.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /**
     * When several «Назад» nodes are in the tree, the first one is used.
     */
    private fun back() = rule.onAllNodesWithContentDescription("Назад")[0].performSemanticsAction(SemanticsActions.OnClick)

    /** Answers the camera the app opened with a real JPEG written to the file it asked for. */
    private fun takePhoto() {
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            // The started intent must be the image-capture action. The JPEG is copied into its
            // EXTRA_OUTPUT URI before RESULT_OK is returned.
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
            @Suppress("DEPRECATION")
            val out = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            activity.contentResolver.openOutputStream(out)!!.use { jpegFile(activity).inputStream().copyTo(it) }
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        }
        rule.waitForIdle()
    }

    @Test
    fun eachSubScreenShowsTheSeededDriversData() {
        open("Личные данные")
        rule.waitForText("12.04.1985")
        rule.onNodeWithText("Водительское удостоверение · 77 12 345678").assertExists()
        back()

        open("Транспортное средство")
        rule.waitForText("А123ВС")
        // Each seeded value must appear as a text node of its own.
        listOf("777", "Kia", "XWEGH411BM0001234", "ООО «Северный»", "Полис ОСАГО · ХХХ 0123456789", "Осталось 10 дней")
            .forEach { rule.onNodeWithText(it).assertExists() }
        // ПРТО, открытое из данных ТС, возвращает назад к ним.
        open("Окно ПРТО и стоянка")
        rule.waitForText("Время окна и место стоянки автомобиля")
        back()
        // The first back returns to the vehicle screen, recognised by its mileage field, and the
        // second leaves it.
        rule.waitForText("Пробег, км")
        back()

        open("Уведомления")
        rule.waitForText("Скоро истекает ОСАГО")
        rule.onNodeWithText("Скоро истекает ОСАГО").performClick()
        // Tapping the notification marks it read on the stub; this is polled for up to 5 s.
        rule.waitUntil(5_000) { stub.edit { stub.driver().notifications.first { it.title == "Скоро истекает ОСАГО" }.read } }
        back()

        open("Поддержка")
        rule.waitForText("Обращений пока нет")
        back()

        // Удержание плитки водителя открывает режим разработчика (ниже места, где всплывает баннер уведомления).
        rule.onNodeWithText("Таксопарк «Северный»").performTouchInput { down(center) }
        rule.waitForText("Режим разработчика")
    }

    @Test
    fun fieldChangeWithPhotoBecomesAnOpenChangeRequest() {
        open("Личные данные")
        open("Изменить данные")
        // The surname field is found by its current value and cleared. It is then found again by
        // its label, which shows once the field is empty.
        rule.onNode(hasSetTextAction() and hasText("Иванов")).performTextClearance()
        rule.onNode(hasSetTextAction() and hasText("Фамилия")).performTextInput("Сидоров")
        open("Далее: снимки документов")
        // Sending stays disabled until a document photo is taken.
        rule.onNodeWithText("Отправить на проверку").assertIsNotEnabled()
        // Index 1 picks the second photo slot.
        rule.onAllNodesWithContentDescription("Сделать фото")[1].performClick()
        takePhoto()
        open("Отправить на проверку")

        rule.waitForText("Ваши данные проходят проверку")
        rule.waitForText("Заявка на изменение данных проходит проверку")
        // Read back from the stub: targetType personal, with exactly one field, lastName set to
        // «Сидоров».
        val request = stub.edit { stub.driver().changeRequests.single() }
        assertEquals("personal", request["targetType"]!!.jsonPrimitive.content)
        val field = request["fields"]!!.jsonArray.single().jsonObject
        assertEquals("lastName" to "Сидоров", field["field"]!!.jsonPrimitive.content to field["newValue"]!!.jsonPrimitive.content)
        // While the request is under review, the edit button is no longer shown.
        assertTrue(rule.onAllNodesWithText("Изменить данные").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun supportTicketCarriesTheLogAndTheServersAnswerArrivesInTheChat() {
        open("Поддержка")
        open("Новое обращение")
        rule.waitForText("Работа приложения")
        open("Работа приложения")
        rule.onNode(hasSetTextAction()).performTextInput("Не открывается путевой лист")
        open("Отправить")
        // Polls the stub up to 10 s until the ticket has arrived.
        rule.waitUntil(10_000) { stub.edit { stub.driver().tickets.isNotEmpty() } }

        val ticket = stub.edit { stub.driver().tickets.single() }
        val first = stub.edit { ticket.messages.single() }
        assertEquals(listOf("app"), ticket.themeIds)
        // The first message carries a non-empty text/plain attachment named logs.txt.
        assertTrue(first.attachments.any { it.name == "logs.txt" && it.type.startsWith("text/plain") && it.bytes.isNotEmpty() })

        // The reply comes over the realtime stream: the app has to be listening, with the new ticket's chat open.
        rule.waitUntil(15_000) { stub.edit { listeners.isNotEmpty() } }
        // The chat's send button appearing shows that the new ticket's chat is open.
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Отправить").fetchSemanticsNodes().isNotEmpty() }
        stub.edit { supportReply(stub.driver(), ticket.id, "Обновите приложение и повторите") }
        rule.waitForText("Обновите приложение и повторите")

        // Пустое сообщение не уходит; текст — уходит.
        val send = rule.onNodeWithContentDescription("Отправить")
        send.assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        send.assertIsNotEnabled()
        // A click on the disabled button sends nothing: the ticket keeps its two messages, the
        // first one and the support reply.
        send.performClick()
        rule.waitForIdle()
        assertEquals(2, stub.edit { ticket.messages.size })
        rule.onNode(hasSetTextAction()).performTextInput("Помогло")
        send.performClick()
        // The typed text becomes the ticket's last message on the stub within 5 s.
        rule.waitUntil(5_000) { stub.edit { ticket.messages.last().body } == "Помогло" }
    }
}
