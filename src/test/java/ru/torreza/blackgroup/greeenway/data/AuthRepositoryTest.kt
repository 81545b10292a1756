/*
 * Tests AuthRepository through a DataGraph whose interceptor records the path of every request.
 * The tests cover sign-in storing tokens and loading the cached profile, and a wrong PIN storing
 * nothing. They also cover a single refresh-and-retry after the access token expires, a refused
 * refresh ending the session, a lost refresh race keeping it, and I/O failure becoming
 * NetworkException. Token lifetimes are changed directly through `stub.edit`, and `expect` asserts
 * which exception a call throws.
 */
package ru.torreza.blackgroup.greeenway.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.torreza.blackgroup.greeenway.data.remote.ApiException
import ru.torreza.blackgroup.greeenway.data.remote.NetworkException
import ru.torreza.blackgroup.greeenway.data.remote.NetworkModule
import ru.torreza.blackgroup.greeenway.testing.StubServerRule

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthRepositoryTest {
    @get:Rule
    val stub = StubServerRule()

    private val requests = CopyOnWriteArrayList<String>()
    private lateinit var graph: DataGraph

    @Before
    fun setUp() {
        // Records paths in call order, so a test can assert exactly which API calls were made.
        graph = DataGraph(ApplicationProvider.getApplicationContext()) { chain ->
            requests += chain.request().url.encodedPath
            chain.proceed(chain.request())
        }
    }

    @Test
    fun signInStoresTheSessionAndTheProfileLoads() = runBlocking {
        assertFalse(graph.repository.hasStoredSession())
        graph.repository.login(StubServerRule.PHONE, StubServerRule.PIN)
        assertTrue(graph.repository.hasStoredSession())
        assertNotNull(graph.tokenStorage.getAccessToken())

        // Only checks that an image loader can be built on this graph's client.
        assertNotNull(NetworkModule.provideImageLoader(graph.context, graph.client))
        val me = graph.repository.fetchMe()
        assertEquals("345678", me.driver.licenseNumber)
        // A successful fetchMe leaves the same profile in the cache.
        assertEquals(me, graph.repository.cachedMe())
    }

    @Test
    fun aWrongPinStoresNothing() = runBlocking {
        expect<ApiException> { graph.repository.login(StubServerRule.PHONE, "0000") }
        assertFalse(graph.repository.hasStoredSession())
        assertEquals(null, graph.tokenStorage.getAccessToken())
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedOnceAndTheCallRetried() = runBlocking {
        graph.repository.login(StubServerRule.PHONE, StubServerRule.PIN)
        val oldAccess = graph.tokenStorage.getAccessToken()
        val oldRefresh = graph.tokenStorage.getRefreshToken()
        // Only the access tokens expire, so the stored refresh token still works.
        expireAccessTokens()
        requests.clear()

        graph.repository.fetchMe()

        // The first /me is rejected, then retried once after the refresh; only these two /me calls
        // reach the observed list.
        assertEquals(listOf("/api/m/v1/me", "/api/m/v1/me"), requests)
        assertNotEquals(oldAccess, graph.tokenStorage.getAccessToken())
        // The refresh rotates both tokens.
        assertNotEquals(oldRefresh, graph.tokenStorage.getRefreshToken())
        assertTrue(graph.repository.hasStoredSession())
    }

    @Test
    fun aRefusedRefreshEndsTheSessionWithoutLooping() = runBlocking {
        graph.repository.login(StubServerRule.PHONE, StubServerRule.PIN)
        stub.edit {
            sessions.forEach {
                // With both tokens expired, the refresh is refused too.
                it.accessUntil = Instant.EPOCH
                it.refreshUntil = Instant.EPOCH
            }
        }
        requests.clear()

        val e = expect<ApiException> { graph.repository.fetchMe() }

        assertEquals(401, e.code)
        // Only one /me call is seen: a refused refresh ends the session instead of retrying.
        assertEquals(listOf("/api/m/v1/me"), requests)
        assertFalse(graph.repository.hasStoredSession())
    }

    @Test
    fun aLostRefreshRaceKeepsTheSession() = runBlocking {
        graph.repository.login(StubServerRule.PHONE, StubServerRule.PIN)
        // Another refresh (say, a process killed before saving its answer) already rotated the pair.
        val stored = graph.tokenStorage.getRefreshToken()!!
        // Refreshing directly on the API rotates the pair on the server, leaving the stored
        // refresh token stale.
        assertTrue(graph.api.refresh(ru.torreza.blackgroup.greeenway.data.remote.dto.RefreshRequest(stored)).isSuccessful)
        expireAccessTokens()

        val e = expect<ApiException> { graph.repository.fetchMe() }

        // The stale refresh surfaces as a 401, yet this case keeps the session, unlike the refused
        // refresh above.
        assertEquals(401, e.code)
        assertTrue("session-race does not log out", graph.repository.hasStoredSession())
    }

    @Test
    fun anIoFailureBecomesNetworkException() = runBlocking {
        graph.repository.login(StubServerRule.PHONE, StubServerRule.PIN)
        stub.server.stop()
        // A refused connection surfaces as NetworkException rather than ApiException.
        expect<NetworkException> { graph.repository.fetchMe() }
        // The session survives a network failure.
        assertTrue(graph.repository.hasStoredSession())
    }

    /**
     * Backdates every server session's access expiry to the epoch, so the next call is rejected.
     */
    private fun expireAccessTokens() = stub.edit {
        sessions.forEach { it.accessUntil = Instant.EPOCH }
    }
}

/** Runs [block] and returns the exception of type [T] it throws; fails otherwise. */
inline fun <reified T : Throwable> expect(block: () -> Unit): T {
    try {
        block()
    } catch (e: Throwable) {
        // The reified type check lets the caller get the exception already typed.
        if (e is T) return e
        // Any other exception fails the test, with the original kept as the cause.
        throw AssertionError("expected ${T::class.simpleName}, got $e", e)
    }
    // `fail` sits outside the try, so its AssertionError is not caught by the handler above.
    fail("expected ${T::class.simpleName}, nothing was thrown")
    // Never reached because `fail` always throws; it exists because `fail` is declared to return
    // Unit, not Nothing.
    throw IllegalStateException()
}
