package ru.torreza.blackgroup.greeenway.core.device

import android.app.ActivityManager
import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** Класс устройства по производительности: от него зависят тяжёлые эффекты интерфейса. */
enum class PerformanceTier { LOW, MEDIUM, HIGH }

/** Класс устройства для композиции; задаётся в MainActivity. */
val LocalPerformanceTier = staticCompositionLocalOf { PerformanceTier.MEDIUM }

/**
 * Определяет класс устройства один раз по памяти и числу ядер: LOW — «лёгкое» устройство или меньше
 * 3 ГБ памяти, HIGH — от 6 ГБ и от 8 ядер, иначе MEDIUM. Неизвестный объём памяти (0) не понижает класс.
 */
@Singleton
class PerformanceProfileProvider @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val cachedTier: PerformanceTier by lazy {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memMb = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }.totalMem / (1024 * 1024)
        val cores = Runtime.getRuntime().availableProcessors()
        when {
            am.isLowRamDevice || memMb in 1 until 3 * 1024 -> PerformanceTier.LOW
            memMb >= 6 * 1024 && cores >= 8 -> PerformanceTier.HIGH
            else -> PerformanceTier.MEDIUM
        }
    }

    fun getTier(): PerformanceTier = cachedTier
}
