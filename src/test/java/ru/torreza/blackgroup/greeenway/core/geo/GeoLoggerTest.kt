/*
 * Drives GeoLogger through GeoLogViewModel against the server that StubServerRule runs, using a
 * real GeoPointQueue. An interceptor on the DataGraph client counts geo-points uploads. Each test
 * starts with an empty queue and a logged-in session. The tests check that app-open points are
 * queued only while logging is enabled and leave in batches of at most 50. They also check that
 * the queue keeps only the newest 200 fresh points, that a rejected batch is dropped, and that
 * points stay queued while the server is unreachable.
 */
package ru.torreza.blackgroup.greeenway.core.geo

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.torreza.blackgroup.greeenway.core.location.LocationProvider
import ru.torreza.blackgroup.greeenway.data.DataGraph
import ru.torreza.blackgroup.greeenway.data.remote.dto.GeoPointDto
import ru.torreza.blackgroup.greeenway.testing.StubServerRule
import ru.torreza.blackgroup.greeenway.ui.geo.GeoLogViewModel

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class GeoLoggerTest {
    @get:Rule
    val stub = StubServerRule()

    private val context: Application = ApplicationProvider.getApplicationContext()
    private val sent = CopyOnWriteArrayList<Int>()
    /**
     * Adds one entry per geo-points request, so `sent.size` counts batches rather than points.
     */
    private val graph = DataGraph(context) { chain ->
        val request = chain.request()
        if (request.url.encodedPath.endsWith("geo-points")) sent += request.body!!.contentLength().toInt()
        chain.proceed(request)
    }
    private val queue = GeoPointQueue(context)
    /**
     * The logger receives this same queue instance, so points the test adds are the ones it
     * uploads.
     */
    private val vm = GeoLogViewModel(GeoLogger(LocationProvider(context), queue, graph.repository))

    @Before
    fun setUp() = runBlocking {
        // Clearing first keeps points left over from an earlier test out of the counts.
        queue.clear()
        graph.repository.login(StubServerRule.PHONE, StubServerRule.PIN)
    }

    private fun point(code: String = "app-open", capturedAt: Instant = Instant.now()) =
        GeoPointDto(UUID.randomUUID().toString(), code, capturedAt.toString(), noData = "unavailable")

    private fun serverPoints() = stub.edit { stub.driver().geoPoints.size }

    /**
     * Polls every 20 ms and throws with the given label after 20 seconds.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < until) { "не дождались: $what" }
            Thread.sleep(20)
        }
    }

    @Test
    fun eventsAreQueuedOnlyWhileEnabledAndLeaveInBatchesOfFifty() = runBlocking {
        vm.setEnabled(false)
        // Logging is off here, so this open records nothing; only the 119 points added directly
        // are queued.
        vm.recordAppOpen()
        repeat(119) { queue.add(point()) }
        vm.setEnabled(true)
        // The open recorded after enabling brings the total to 120, which leaves as 50 + 50 + 20,
        // hence three requests.
        vm.recordAppOpen()
        waitFor("очередь пуста") { runBlocking { queue.all().isEmpty() } }
        assertEquals(120, serverPoints())
        assertEquals(3, sent.size)
        val recorded = stub.edit { stub.driver().geoPoints.values.last().toString() }
        // The point recorded on open carries both the app-open code and the permission-denied
        // reason.
        assertTrue(recorded, recorded.contains("app-open") && recorded.contains("permission-denied"))
    }

    @Test
    fun queueKeepsTheNewest200FreshPointsAndDropsRejectedOrKeepsUnsentOnes() = runBlocking {
        queue.add(point(capturedAt = Instant.now().minus(Duration.ofDays(7))))
        val fresh = List(201) { point() }
        fresh.forEach { queue.add(it) }
        // 1 stale point + 201 fresh ones leave exactly the newest 200 fresh points: the stale one
        // and the oldest fresh one are gone.
        assertEquals(fresh.drop(1).map { it.id }, queue.all().map { it.id })

        // Сервер отвергает пачку (точка без кода) — она выбрасывается целиком, остальное уходит.
        queue.clear()
        queue.add(point(code = ""))
        // 61 points go out as batches of 50 and 11. The first batch holds the code-less point, is
        // rejected and dropped whole, so only the 11 reach the server.
        repeat(60) { queue.add(point()) }
        vm.flush()
        waitFor("очередь пуста") { runBlocking { queue.all().isEmpty() } }
        assertEquals(11, serverPoints())

        // Сервер недоступен: точка остаётся до следующей отправки.
        stub.server.stop()
        vm.setEnabled(true)
        vm.recordAppOpen()
        waitFor("точка в очереди") { runBlocking { queue.all().size == 1 } }
        // Gives the failed send time to finish, then confirms the point is still queued rather
        // than discarded.
        Thread.sleep(500)
        assertEquals(1, queue.all().size)
    }
}
