/*
 * Checks the realtime client end to end. A signed-in repository gets a ticket, run() opens the
 * stream and connected turns true. An event emitted on the server for the driver then arrives on
 * events with its type, id and driver id. Cancelling run turns connected false again.
 */
package ru.torreza.blackgroup.greeenway.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.torreza.blackgroup.greeenway.testing.StubServerRule

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RealtimeClientTest {
    @get:Rule
    val stub = StubServerRule()

    private lateinit var graph: DataGraph

    @Before
    fun setUp() {
        graph = DataGraph(ApplicationProvider.getApplicationContext())
    }


    @Test
    fun aTicketOpensTheStreamAndADomainEventArrives() = runBlocking {
        graph.repository.login(StubServerRule.PHONE, StubServerRule.PIN)
        assertFalse(graph.repository.fetchRealtimeTicket().ticket.isNullOrBlank())

        val client = graph.realtimeClient
        // run() keeps going until it is cancelled, so it lives in a child job on the IO
        // dispatcher.
        val running = launch(Dispatchers.IO) { client.run() }
        try {
            withTimeout(10_000) { client.connected.first { it } }
            // UNDISPATCHED starts collecting at once, so the collector is already waiting before
            // the server emits the event.
            val event = async(start = CoroutineStart.UNDISPATCHED) { client.events.first() }
            val driver = stub.driver()
            stub.edit { emit(driver, "balance.changed", id = "op-1") }

            val received = withTimeout(10_000) { event.await() }
            assertEquals("balance.changed", received.type)
            assertEquals("op-1", received.id)
            assertEquals(driver.id, received.driverId)
            // The event is addressed to one driver, so isBroadcast is false.
            assertFalse(received.isBroadcast)
        } finally {
            // runBlocking waits for its children, so run must be cancelled here even when an
            // assertion fails.
            running.cancel()
        }
        withTimeout(5_000) { client.connected.first { !it } }
        assertTrue(running.isCancelled)
    }
}
