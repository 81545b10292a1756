package ru.torreza.blackgroup.greeenway.core.logging

import android.content.Context
import android.util.Log
import java.io.File
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Файлы журнала в `filesDir/logs`: `app.log` (при переполнении уходит в `app.log.1`, прежний
 * удаляется) и `crash.log` с последними крашами. Ошибки записи глотаются: журнал не должен ронять приложение.
 */
class AppLogger(context: Context) {
    private val dir = File(context.filesDir, "logs")
    private val appLog = File(dir, "app.log")
    private val crashLog = File(dir, "crash.log")
    private val exportFile = File(context.cacheDir, "logs.txt")

    @Synchronized
    fun write(priority: Int, tag: String, msg: String, t: Throwable? = null) {
        runCatching {
            dir.mkdirs()
            if (appLog.length() > MAX_FILE_BYTES) appLog.renameTo(File(dir, "app.log.1"))
            appLog.appendText(line(priority, tag, msg, t))
        }
    }

    @Synchronized
    fun crash(msg: String, t: Throwable) {
        write(Log.ERROR, "CRASH", msg, t)
        runCatching {
            // Крашлог держит только последние записи: старые срезаются по размеру.
            val old = if (crashLog.exists()) crashLog.readText().takeLast(MAX_FILE_BYTES / 2) else ""
            crashLog.writeText(old + line(Log.ERROR, "CRASH", msg, t))
        }
    }

    /** Сколько места занимает журнал (байты) — строка «Журнал работы» в настройках. */
    fun sizeBytes(): Long = dir.listFiles()?.sumOf { it.length() } ?: 0L

    /** Один файл для части `logs` обращения в поддержку: крашлог, затем журнал, старое раньше нового. */
    @Synchronized
    fun export(): File {
        exportFile.writeText(
            listOf(crashLog, File(dir, "app.log.1"), appLog).filter { it.exists() }
                .joinToString("") { "=== ${it.name} ===\n${it.readText()}" },
        )
        return exportFile
    }

    private fun line(priority: Int, tag: String, msg: String, t: Throwable?): String {
        val level = when (priority) { Log.ERROR -> 'E'; Log.WARN -> 'W'; else -> 'I' }
        val stack = t?.let { "\n" + Log.getStackTraceString(it) } ?: ""
        return "${ZonedDateTime.now().format(TIME)} $level/$tag: $msg$stack\n"
    }

    private companion object {
        const val MAX_FILE_BYTES = 512 * 1024
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
    }
}
