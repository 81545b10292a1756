package ru.torreza.blackgroup.greeenway.testing

import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import ru.torreza.blackgroup.greeenway.BuildConfig
import ru.torreza.blackgroup.greeenway.MainActivity
import ru.torreza.blackgroup.greeenway.stub.Driver
import ru.torreza.blackgroup.greeenway.stub.StubServer
import ru.torreza.blackgroup.greeenway.stub.StubState

/**
 * A fresh stand-in server (stubs/server, seeded from stubs/server/seed.json) on the port of
 * BuildConfig.API_BASE_URL for each test; it serves the DaData calls too (DADATA_BASE_URL names the
 * same port by default). Test code reaches its state through [edit]: the server answers on other
 * threads under the state's lock.
 */
class StubServerRule : ExternalResource() {
    lateinit var server: StubServer
        private set

    val state: StubState get() = server.state

    /** A seeded driver: [PHONE] (taxi, ready for a waybill) or [BUS_PHONE] (bus with trip parameters). */
    fun driver(phone: String = PHONE): Driver = state.driver(phone)!!

    fun <T> edit(block: StubState.() -> T): T = synchronized(state) { state.block() }

    override fun before() {
        // FileProvider keeps the roots it read in a static map, and every Robolectric test has its own data dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        server = StubServer.start(port)
    }

    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    /** Starts the app's MainActivity; it is destroyed with the test: one left running would still act on the stores the next test uses. */
    fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched += it }

    /** The app has just opened a link with ACTION_VIEW (for a browser to download), and the running server answers it. */
    fun assertOpenedLinkIsServed() {
        val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(200, (URL(intent.dataString).openConnection() as HttpURLConnection).responseCode)
    }

    override fun after() {
        launched.forEach { it.close() }
        server.stop()
    }

    companion object {
        val port: Int = URI(BuildConfig.API_BASE_URL).port
        const val PHONE = "+79001234567"
        const val PIN = "1234"
        const val BUS_PHONE = "+79007654321"
        const val BUS_PIN = "4321"
    }
}
