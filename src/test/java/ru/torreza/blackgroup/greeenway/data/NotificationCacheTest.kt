/*
 * Checks how the repository caches notifications after a sign-in. A fetch with a non-zero offset
 * must leave the cache at the first page. markNotificationsRead changes the read flags of only the
 * ids it is given, or of all notifications when it is given none.
 */
package ru.torreza.blackgroup.greeenway.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.torreza.blackgroup.greeenway.testing.StubServerRule
import ru.torreza.blackgroup.greeenway.testing.StubServerRule.Companion.PHONE
import ru.torreza.blackgroup.greeenway.testing.StubServerRule.Companion.PIN

/** The notification cache AuthRepository keeps: the first page only, and the read marks the server accepted. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotificationCacheTest {
    @get:Rule
    val stub = StubServerRule()
    /**
     * Lazy, so the graph is built on first use, after the rule has started the server.
     */
    private val repo by lazy { DataGraph(ApplicationProvider.getApplicationContext()).repository }

    @Test
    fun theCacheKeepsTheFirstPageAndMarksOnlyTheListedIdsRead() = runBlocking {
        repo.login(PHONE, PIN)
        val all = repo.fetchNotifications().items
        // Fetching the second page (limit 1, offset 1) must not replace what the cache holds.
        repo.fetchNotifications(limit = 1, offset = 1)
        assertEquals(all, repo.cachedNotifications())

        val unread = all.filter { !it.read }.map { it.id }
        // Only the first unread id is marked; the other unread ids must stay unread in the cache.
        repo.markNotificationsRead(unread.take(1))
        assertEquals(unread.drop(1), repo.cachedNotifications()!!.filter { !it.read }.map { it.id })
        // With no ids given, every cached notification becomes read.
        repo.markNotificationsRead()
        assertTrue(repo.cachedNotifications()!!.all { it.read })
    }
}
