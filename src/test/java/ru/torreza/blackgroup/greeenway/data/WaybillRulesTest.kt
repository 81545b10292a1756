package ru.torreza.blackgroup.greeenway.data

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.torreza.blackgroup.greeenway.data.remote.ApiException
import ru.torreza.blackgroup.greeenway.data.remote.dto.InitiateWaybillRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoAddressDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoTimeRangeDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoWindowRequest
import ru.torreza.blackgroup.greeenway.testing.StubServerRule
import ru.torreza.blackgroup.greeenway.testing.StubServerRule.Companion.BUS_PHONE
import ru.torreza.blackgroup.greeenway.testing.StubServerRule.Companion.BUS_PIN
import ru.torreza.blackgroup.greeenway.testing.StubServerRule.Companion.PHONE
import ru.torreza.blackgroup.greeenway.testing.StubServerRule.Companion.PIN
import ru.torreza.blackgroup.greeenway.testing.jpegFile

/** The rules a waybill rests on, through AuthRepository: paying for the start, trip parameters, exams, close and return. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WaybillRulesTest {
    @get:Rule
    val stub = StubServerRule()
    private val context: Application get() = ApplicationProvider.getApplicationContext()
    private val repo by lazy { DataGraph(context).repository }
    private val oneTime = InitiateWaybillRequest(oneTimeAccept = true)

    @Test
    fun theStartIsPaidFromTheWalletAndLimitedPerDay() = runBlocking {
        repo.login(PHONE, PIN)
        val consent = expect<ApiException> { repo.initiateWaybill() }
        assertEquals(403, consent.code)
        assertEquals("one-time-required", consent.status)
        assertEquals("150.00", consent.oneTimePrice)
        val poor = expect<ApiException> { repo.initiateWaybill(oneTime) }
        assertEquals("one-time-insufficient-funds", poor.status)
        assertEquals("150.00", poor.missingAmount)

        stub.edit { credit(stub.driver(), BigDecimal("1000")) }
        val first = repo.initiateWaybill(oneTime)
        assertNull("one open waybill at a time", expect<ApiException> { repo.initiateWaybill(oneTime) }.status)
        assertEquals("850.00", repo.fetchSubscriptionOptions().balance)
        // Closed before its exams: no trip, so no return is asked for.
        assertNull(repo.closeWaybill(first.id).returnData)
        assertEquals(409, expect<ApiException> { repo.closeWaybill(first.id) }.code)

        repeat(2) { repo.closeWaybill(repo.initiateWaybill(oneTime).id) }
        val limit = expect<ApiException> { repo.initiateWaybill(oneTime) }
        assertEquals("daily-limit-reached", limit.status)
        assertNotNull(limit.resetAt)
        assertEquals(3, repo.fetchWaybills().size)
    }

    @Test
    fun tripParametersFollowTheParkOptions() = runBlocking {
        repo.login(BUS_PHONE, BUS_PIN)
        repo.acceptPolicy()
        repo.changePin(BUS_PIN, "5678")
        assertFalse(repo.fetchMe().run { mustAcceptPolicy || mustChangePin })
        assertEquals("prto", repo.checkWaybillReadiness().target)
        repo.savePrtoWindow(PrtoWindowRequest(PrtoTimeRangeDto("09:00", "13:00"), PrtoAddressDto("г Москва, Каширское ш, д 61")))
        assertTrue(repo.checkWaybillReadiness().ready)
        // This park sells the old catalog's tiers.
        stub.edit { credit(stub.driver(BUS_PHONE), BigDecimal("1700")) }
        repo.purchaseSubscription(repo.fetchSubscriptionTiers().first().id)

        fun request(kind: String?, message: String? = "city", route: String? = null, multiDay: Boolean? = null) =
            InitiateWaybillRequest(transportKind = kind, messageKind = message, trip = route?.let { mapOf("route" to it) },
                multiDay = multiDay, trailerIds = listOf("tr1"))
        val refusals = listOf(
            request(null), request("regular"), request("regular", route = "Москва — Тула"),
            request("own_needs", route = "Москва — Тула", multiDay = true),
        ).map { expect<ApiException> { repo.initiateWaybill(it) } }
        assertEquals(listOf("trip-params-required", "trip-params-required", "tachograph-required", "trip-params-invalid"),
            refusals.map { it.status })
        assertEquals(listOf("transportKind", "route", null, "multiDay"), refusals.map { it.field })

        repo.initiateWaybill(request("own_needs", "intercity", "Москва — Тула", multiDay = true))
        val trip = repo.fetchMe().activeWaybill!!.trip!!
        assertEquals(3, trip.multiDayDays)
        assertEquals("Москва — Тула", trip.route)
        assertEquals(1, trip.trailers.size)
    }

    @Test
    fun examsDecideTheWaybillAndItsReturnComesBeforeTheNext() = runBlocking {
        repo.login(PHONE, PIN)
        stub.edit { credit(stub.driver(), BigDecimal("1500")) }
        repo.purchaseSubscriptionTerm(30)
        val start = repo.initiateWaybill()
        // Complaints: the medic does not admit the driver; another attempt costs money.
        med(start.medExamId!!, "Болит голова")
        var waybill = repo.fetchMe().activeWaybill!!
        assertEquals("rejected", waybill.med!!.status)
        assertEquals("tech-attempt-not-required", expect<ApiException> { repo.buyAttempt(waybill.id, tech = true) }.status)
        val poor = expect<ApiException> { repo.buyAttempt(waybill.id, tech = false) }
        assertEquals("insufficient-funds" to "80.00", poor.status to poor.missingAmount)
        stub.edit { credit(stub.driver(), BigDecimal("80")) }
        waybill = repo.buyAttempt(waybill.id, tech = false)
        assertEquals("draft", waybill.med!!.status)

        med(waybill.med!!.id, "")
        val photos = listOf("front", "left", "rear", "right", "dashboard").associateWith { Uri.fromFile(jpegFile(context)) }
        repo.uploadStagedExam(repo.stagePhotoControl(waybill.photoControl!!.id, photos, 48_300)) {}
        waybill = repo.fetchMe().activeWaybill!!
        assertEquals("formed", waybill.status)
        assertTrue(waybill.epl!!.ready)

        val closed = repo.closeWaybill(waybill.id).returnData!!
        assertTrue(closed.mode == "driver" && closed.pending)
        assertEquals(waybill.id, expect<ApiException> { repo.initiateWaybill() }.pendingReturn!!.waybillId)
        val shot = listOf(Uri.fromFile(jpegFile(context)))
        assertEquals("48300", expect<ApiException> { repo.submitReturn(waybill.id, 48_000, shot) }.current)
        assertEquals(1, repo.submitReturn(waybill.id, 48_420, shot).photoCount)
        assertEquals("return-already-submitted", expect<ApiException> { repo.submitReturn(waybill.id, 48_500, shot) }.status)
        assertEquals(48_420, repo.fetchMileagePolicy().currentMileage)
    }

    private suspend fun med(examId: String, complaints: String) {
        val video = File(context.cacheDir, "video_$examId.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val photos = listOf("alcotester", "tonometer", "thermometer").associateWith { jpegFile(context) }
        repo.uploadStagedExam(repo.stageMedExam(examId, video, null, 44_100, photos, complaints)) {}
    }
}
