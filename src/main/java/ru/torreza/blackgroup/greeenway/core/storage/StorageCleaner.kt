package ru.torreza.blackgroup.greeenway.core.storage

import android.content.Context
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import ru.torreza.blackgroup.greeenway.core.logging.AppLog

/**
 * Уборка при запуске: файлы, которые пережили свою пользу. Подготовленные к отправке осмотры
 * (`exam_uploads/<id>`) старше [STALE_EXAM_DAYS] суток — их путевой лист давно закрыт; остатки записи
 * осмотра в кэше (`med_*`), выгрузка журнала для поддержки (`logs.txt`) и недокачанные ЭПЛ (`.part` в `epl`)
 * старше суток.
 */
object StorageCleaner {
    private const val STALE_EXAM_DAYS = 3L

    fun sweepAsync(context: Context) {
        val app = context.applicationContext
        thread(name = "storage-cleaner", isDaemon = true) { runCatching { sweep(app) } }
    }

    private fun sweep(context: Context) {
        val now = System.currentTimeMillis()
        val examCutoff = now - TimeUnit.DAYS.toMillis(STALE_EXAM_DAYS)
        val cacheCutoff = now - TimeUnit.DAYS.toMillis(1)
        val stale = File(context.filesDir, "exam_uploads").listFiles().orEmpty()
            .filter { it.lastModified() < examCutoff } +
            context.cacheDir.listFiles().orEmpty()
                .filter { (it.name.startsWith("med_") || it.name == "logs.txt") && it.lastModified() < cacheCutoff } +
            File(context.filesDir, "epl").listFiles().orEmpty()
                .filter { it.name.endsWith(".part") && it.lastModified() < cacheCutoff }
        val freed = stale.sumOf { f -> f.walkBottomUp().filter { it.isFile }.sumOf { it.length() }.also { f.deleteRecursively() } }
        if (stale.isNotEmpty()) AppLog.data("очистка хранилища: ${stale.size} шт., ${formatBytes(freed)}")
    }
}

/** Размер для людей: «0 Б», «512 Б», «1,5 МБ». */
fun formatBytes(bytes: Long): String {
    if (bytes < 1024) return "${bytes.coerceAtLeast(0)} Б"
    val units = listOf("КБ", "МБ", "ГБ", "ТБ")
    var value = bytes / 1024.0
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    return String.format(Locale.forLanguageTag("ru"), "%.1f %s", value, units[unit])
}
