/*
 * Checks AddressRepository against the server StubServerRule runs. Suggestions return addresses
 * with coordinates, reverse lookup returns the nearest address, and an unreachable server shows up
 * as null from suggest and as a failed Result from reverse.
 */
package ru.torreza.blackgroup.greeenway.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class AddressRepositoryTest {
    @get:Rule
    val stub = StubServerRule()

    private lateinit var graph: DataGraph

    @Before
    fun setUp() {
        // No observer is needed, so the graph uses the network module's client as is.
        graph = DataGraph(ApplicationProvider.getApplicationContext())
    }


    @Test
    fun suggestGivesAddressesWithTheirPoints() = runBlocking {
        assertTrue(graph.addressRepository.available)
        // `suggest` returns a nullable list; null is kept for a failed request, as the last test
        // shows.
        val found = graph.addressRepository.suggest("Тверская")!!
        val first = found.first { it.text == "г Москва, ул Тверская, д 7" }
        assertEquals(55.7575, first.latitude!!, 1e-9)
        assertEquals(37.6131, first.longitude!!, 1e-9)
        // At most six suggestions come back.
        assertTrue(found.size <= 6)
        // A query with no matches gives an empty list, unlike the null a failure gives.
        assertEquals(emptyList<Any>(), graph.addressRepository.suggest("нет такой улицы"))
    }

    @Test
    fun reverseFindsTheNearestAddressAndKeepsTheQueriedPoint() = runBlocking {
        // The result text is the nearest address, but its coordinates are the queried point
        // (55.75752) rather than the address's own (55.7575).
        val result = graph.addressRepository.reverse(55.75752, 37.61312).getOrThrow()!!
        assertEquals("г Москва, ул Тверская, д 7", result.text)
        assertEquals(55.75752, result.latitude!!, 1e-9)
        assertEquals(37.61312, result.longitude!!, 1e-9)
        // Far from every address even at 500 m: found nothing, but no failure.
        assertNull(graph.addressRepository.reverse(10.0, 10.0).getOrThrow())
    }

    @Test
    fun aFailedRequestGivesNullAndAFailure() = runBlocking {
        // With the server stopped, suggest and reverse each report the failure in their own way.
        stub.server.stop()
        assertNull(graph.addressRepository.suggest("Тверская"))
        assertTrue(graph.addressRepository.reverse(55.7575, 37.6131).isFailure)
    }
}
