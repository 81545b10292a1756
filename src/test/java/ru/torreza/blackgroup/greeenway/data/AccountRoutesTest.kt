package ru.torreza.blackgroup.greeenway.data

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.torreza.blackgroup.greeenway.data.remote.ApiException
import ru.torreza.blackgroup.greeenway.data.remote.dto.GeoPointDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoTimeRangeDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoWindowRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.SendSupportMessageRequest
import ru.torreza.blackgroup.greeenway.data.repository.ChangeFieldInput
import ru.torreza.blackgroup.greeenway.data.repository.ChangePhotoInput
import ru.torreza.blackgroup.greeenway.testing.StubServerRule
import ru.torreza.blackgroup.greeenway.testing.StubServerRule.Companion.PHONE
import ru.torreza.blackgroup.greeenway.testing.StubServerRule.Companion.PIN
import ru.torreza.blackgroup.greeenway.testing.jpegFile

/** The driver's account routes through the data layer: wallet and notification pages, PRTO, subscription, requests, support. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountRoutesTest {
    @get:Rule
    val stub = StubServerRule()
    private val context: Application get() = ApplicationProvider.getApplicationContext()
    private val graph by lazy { DataGraph(context) }
    private val repo get() = graph.repository

    private fun later(days: Long) = stub.edit { val at = now().plus(Duration.ofDays(days)); now = { at } }

    @Test
    fun listsPageByCursorAndOffset() = runBlocking {
        repo.login(PHONE, PIN)
        stub.edit { (1..5).forEach { credit(stub.driver(), BigDecimal(it)) } }
        val pages = mutableListOf(repo.fetchBalanceOperations(limit = 2))
        while (pages.last().nextCursor != null) pages += repo.fetchBalanceOperations(limit = 2, cursor = pages.last().nextCursor)
        assertEquals(listOf(2, 2, 1), pages.map { it.items.size })
        assertEquals(listOf("5.00", "4.00", "3.00", "2.00", "1.00"), pages.flatMap { it.items }.map { it.amount })
        assertEquals(400, expect<ApiException> { repo.fetchBalanceOperations(cursor = "op-0") }.code)

        val all = repo.fetchNotifications().items
        assertEquals(all.drop(1).take(1), repo.fetchNotifications(limit = 1, offset = 1).items)
        val unread = all.filter { !it.read }.map { it.id }
        repo.markNotificationsRead(unread.take(1))
        assertEquals(unread.drop(1), repo.fetchNotifications().items.filter { !it.read }.map { it.id })
        repo.markNotificationsRead()
        assertTrue(repo.fetchNotifications().items.all { it.read } && repo.cachedNotifications()!!.all { it.read })
    }

    @Test
    fun prtoChangesWaitForTheirStartAndAreLimited() = runBlocking {
        repo.login(PHONE, PIN)
        val short = expect<ApiException> { repo.savePrtoWindow(PrtoWindowRequest(PrtoTimeRangeDto("10:00", "11:00"))) }
        assertEquals(3 to 8, short.minHours to short.maxHours)
        val saved = repo.savePrtoWindow(PrtoWindowRequest(PrtoTimeRangeDto("08:00", "12:00")))
        assertEquals("22:00" to "08:00", saved.window!!.start to saved.pendingWindow!!.start)
        val again = expect<ApiException> { repo.savePrtoWindow(PrtoWindowRequest(PrtoTimeRangeDto("09:00", "13:00"))) }
        assertEquals("prto-window-change-limit", again.status)
        assertTrue(Instant.parse(again.allowedAt) > Instant.now())

        later(2)
        val window = repo.fetchMe().prtoWindow!!
        assertEquals("08:00", window.window!!.start)
        assertNull(window.pendingWindow)
        assertEquals(2, repo.suggestPrtoAddresses("москва тверская").suggestions.size)
    }

    @Test
    fun theSubscriptionRenewsFromTheWalletOrSaysWhyNot() = runBlocking {
        repo.login(PHONE, PIN)
        stub.edit { credit(stub.driver(), BigDecimal("1500")) }
        assertEquals("0.00", repo.purchaseSubscriptionTerm(30).balance)
        assertEquals("subscription-conflict", expect<ApiException> { repo.purchaseSubscriptionTerm(30) }.status)
        assertEquals("subscription-active", expect<ApiException> { repo.purchaseSubscriptionTerm(90) }.status)
        assertTrue(repo.setAutoRenew(true).enabled)

        later(31)
        repo.login(PHONE, PIN) // the 30-day session has lapsed as well
        val me = repo.fetchMe()
        assertNull(me.subscription)
        assertEquals("insufficient-funds", me.autoRenew!!.lastFailure)
        assertEquals("subscription_renew_failed", repo.fetchNotifications().items.first().type)
        stub.edit { credit(stub.driver(), BigDecimal("1500")) }
        assertEquals(30, repo.fetchMe().subscription!!.termDays)
    }

    @Test
    fun theDriversRequestsAreKept() = runBlocking {
        repo.login(PHONE, PIN)
        val photo = ChangePhotoInput("passport", Uri.fromFile(jpegFile(context)))
        val change = suspend { repo.submitChangeRequest("personal", listOf(ChangeFieldInput("lastName", "Сидоров", false)), listOf(photo)) }
        change()
        assertEquals("personal", repo.fetchMe().openChangeRequests.single().targetType)
        assertEquals(409, expect<ApiException> { change() }.code)

        val points = listOf("a", "b").map { GeoPointDto(it, "app-open", Instant.now().toString(), latitude = 55.75, longitude = 37.61) }
        assertEquals(2, repo.sendGeoPoints(points).accepted)
        assertEquals(2, repo.sendGeoPoints(points).duplicates)

        val message = repo.fetchServiceMessages().single()
        repo.ackServiceMessage(message.id)
        assertEquals(emptyList<Any>(), repo.fetchServiceMessages())
        assertEquals(404, expect<ApiException> { repo.ackServiceMessage(message.id) }.code)

        // Support has no repository methods: the API the app's view-model would call.
        fun text(value: String) = value.toRequestBody("text/plain".toMediaType())
        val logs = MultipartBody.Part.createFormData("logs", "logs.txt", text("log"))
        val shot = MultipartBody.Part.createFormData("photos", "p0.jpg", jpegFile(context).readBytes().toRequestBody())
        val theme = graph.api.supportThemes().body()!!.first().id
        val ticket = graph.api.createSupportTicket(text(theme), text("Не грузится карта"), listOf(shot), logs, text("2.1.1"), text("261111")).body()!!
        assertEquals(200, graph.api.sendSupportMessage(ticket.id, SendSupportMessageRequest("Уже грузится")).code())
        assertEquals(listOf(ticket.id), graph.api.supportTickets("open").body()!!.map { it.id })
        assertEquals(400, graph.api.createSupportTicket(text("nope"), text("?"), emptyList(), logs, text("2.1.1"), text("261111")).code())
    }
}
