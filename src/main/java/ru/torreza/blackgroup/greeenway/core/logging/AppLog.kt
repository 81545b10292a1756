package ru.torreza.blackgroup.greeenway.core.logging

import android.util.Log

/**
 * Журнал приложения: строки уходят в logcat и, после [install], в файлы [AppLogger].
 * Теги: APP, NET, DATA, UI, LIFE; ошибки — ERROR, краши — CRASH.
 */
object AppLog {
    @Volatile
    private var logger: AppLogger? = null

    /** Установленный логгер: размер журнала для настроек, файл журнала для обращения в поддержку. */
    val installed: AppLogger? get() = logger

    fun install(logger: AppLogger) {
        this.logger = logger
    }

    fun info(tag: String, msg: String) = write(Log.INFO, tag, msg)

    fun warn(tag: String, msg: String) = write(Log.WARN, tag, msg)

    fun error(msg: String, t: Throwable? = null) = write(Log.ERROR, "ERROR", msg, t)

    fun data(msg: String) = write(Log.INFO, "DATA", msg)

    fun ui(msg: String) = write(Log.INFO, "UI", msg)

    fun lifecycle(msg: String) = write(Log.INFO, "LIFE", msg)

    /** Необработанное исключение: в журнал и в отдельный крашлог, синхронно — процесс может тут же завершиться. */
    fun crash(msg: String, t: Throwable) {
        Log.e("CRASH", msg, t)
        logger?.crash(msg, t)
    }

    private fun write(priority: Int, tag: String, msg: String, t: Throwable? = null) {
        Log.println(priority, tag, if (t == null) msg else "$msg\n${Log.getStackTraceString(t)}")
        logger?.write(priority, tag, msg, t)
    }
}
