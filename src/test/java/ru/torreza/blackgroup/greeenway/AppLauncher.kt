package ru.torreza.blackgroup.greeenway

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.torreza.blackgroup.greeenway.testing.StubServerRule

/**
 * The start (README): launches the app as Android does - the manifest's Application, then its
 * launcher Activity - lets it run a few seconds (-Dlaunch.seconds), prints the texts on screen
 * and writes target/screenshots/start.png. The stand-in server runs in-process on API_BASE_URL's port
 * meanwhile. Left out of the test run; `-Dtest=AppLauncher` runs it.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h850dp-xxhdpi")
class AppLauncher {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule(launcherActivity())

    @Test
    fun launch() {
        val until = System.currentTimeMillis() + (System.getProperty("launch.seconds") ?: "5").toLong() * 1000
        while (System.currentTimeMillis() < until) {
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(100)
        }
        rule.waitForIdle()
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text].map { t -> t.text } }
        println("=== on screen (${rule.activity.javaClass.simpleName}) ===")
        texts.forEach { println(it) }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }

    private companion object {
        /** The activity the manifest names for MAIN/LAUNCHER. */
        @Suppress("UNCHECKED_CAST")
        fun launcherActivity(): Class<ComponentActivity> {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
            val info = context.packageManager.queryIntentActivities(intent, 0).first().activityInfo
            return Class.forName(info.name) as Class<ComponentActivity>
        }
    }
}
