/*
 * Sets up the single Compose screen: draws under the system bars, shows a low-performance toast
 * once, resolves the starting light/dark theme and handles a dev intent, all before the first
 * setContent. The composition then replaces the global Density and exposes the performance tier
 * and menu-glow toggle through composition locals. Theme and menu glow follow SettingsStore flows,
 * which are collected only while the lifecycle is active.
 */
package ru.torreza.blackgroup.greeenway

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import ru.torreza.blackgroup.greeenway.core.device.LocalPerformanceTier
import ru.torreza.blackgroup.greeenway.core.device.PerformanceProfileProvider
import ru.torreza.blackgroup.greeenway.core.device.PerformanceTier
import ru.torreza.blackgroup.greeenway.core.device.uiScaleFor
import ru.torreza.blackgroup.greeenway.core.settings.SettingToggle
import ru.torreza.blackgroup.greeenway.core.settings.SettingsStore
import ru.torreza.blackgroup.greeenway.ui.dev.DevSandbox
import ru.torreza.blackgroup.greeenway.ui.main.LocalMenuGlowEnabled
import ru.torreza.blackgroup.greeenway.ui.theme.GreeenWayTheme

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    @Inject lateinit var performanceProfile: PerformanceProfileProvider
    @Inject lateinit var settingsStore: SettingsStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Контент рисуем под системными барами (edge-to-edge).
        enableEdgeToEdge()
        // A null bundle means a fresh creation, so the toast is skipped when the activity is
        // recreated, for example after rotation.
        if (savedInstanceState == null && performanceProfile.getTier() == PerformanceTier.LOW) {
            Toast.makeText(this, "Низкая производительность", Toast.LENGTH_SHORT).show()
        }
        // Светлая/тёмная: сначала синхронный кэш; при промахе — блокирующее чтение настройки
        // (при ошибке — значение по умолчанию) с последующим кэшированием.
        val initialLight = settingsStore.cachedLightTheme()
            ?: runBlocking { runCatching { settingsStore.lightTheme.first() }.getOrDefault(SettingToggle.UI_LIGHT_THEME.default) }
                .also { settingsStore.cacheLightTheme(it) }
        // On recreation the activity keeps the same launch intent, so this check stops the dev
        // intent from being applied a second time.
        if (savedInstanceState == null) {
            // Холодный старт по dev-интенту: обрабатываем его ДО первого setContent.
            DevSandbox.handleIntent(intent)
        }
        setContent {
            // Starting from initialLight lets the first frame use the resolved theme, not a
            // default, before the flow emits.
            val lightTheme by settingsStore.lightTheme.collectAsStateWithLifecycle(initialLight)

            // Свечение активного пункта меню: тумблер из настроек.
            val menuGlow by settingsStore.menuGlow.collectAsStateWithLifecycle(SettingToggle.UI_MENU_GLOW.default)

            // `density` заменяет глобальную Density целиком: стабильная плотность устройства,
            // умноженная на масштаб по меньшей стороне экрана; шрифт не масштабируется.
            val density = remember {
                // Stable density ignores the user's display-size setting, and DENSITY_DEFAULT is
                // 160, so a 440 dpi device gives 2.75.
                val deviceDensity = DisplayMetrics.DENSITY_DEVICE_STABLE / DisplayMetrics.DENSITY_DEFAULT.toFloat()
                val metrics = resources.displayMetrics
                // Using the shorter side gives the same scale in portrait and landscape; 1080×2400
                // passes 1080.
                val scale = uiScaleFor(minOf(metrics.widthPixels, metrics.heightPixels), deviceDensity)
                Density(density = deviceDensity * scale, fontScale = 1f)
            }

            CompositionLocalProvider(
                LocalDensity provides density,
                LocalPerformanceTier provides performanceProfile.getTier(),
                LocalMenuGlowEnabled provides menuGlow,
            ) {
                GreeenWayTheme(lightTheme = lightTheme) {
                    GreeenWayApp()
                }
            }
        }
    }

    /**
     * Интент, пришедший в уже запущенную активность: `onCreate` тут повторно не вызывается,
     * поэтому dev-интент обрабатываем здесь.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The same handler as the cold-start path, so intents reaching a running activity behave
        // the same way.
        DevSandbox.handleIntent(intent)
    }
}
