package ru.torreza.blackgroup.greeenway

import android.app.Application
import dagger.hilt.android.HiltAndroidApp
import ru.torreza.blackgroup.greeenway.core.logging.AppLog
import ru.torreza.blackgroup.greeenway.core.logging.AppLogger
import ru.torreza.blackgroup.greeenway.core.notifications.NotificationChannels
import ru.torreza.blackgroup.greeenway.core.storage.StorageCleaner

@HiltAndroidApp(Application::class)
class GreenWayApp : Hilt_GreenWayApp(), coil.ImageLoaderFactory, androidx.work.Configuration.Provider {
    @javax.inject.Inject lateinit var imageLoader: coil.ImageLoader
    override fun newImageLoader(): coil.ImageLoader = imageLoader

    // Напоминания (WorkManager) работают и там, где провайдер androidx.startup не запускается:
    // тогда WorkManager поднимается по первому обращению с настройками по умолчанию.
    override val workManagerConfiguration: androidx.work.Configuration
        get() = androidx.work.Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Логгер — до любого логирования и до хендлера крашей.
        AppLog.install(AppLogger(this))
        // Installed after the logger so the crash handler always has a logger to write to.
        installCrashHandler()
        AppLog.info("APP", "запуск: 2.1.1-dev (vc 135, build 261111)")
        NotificationChannels.ensure(this)
        StorageCleaner.sweepAsync(this)
    }

    /** Пишет необработанный краш в крашлог и передаёт его прежнему обработчику. */
    private fun installCrashHandler() {
        // The earlier handler is saved before being replaced, so each crash is logged first and
        // then still passed on to it. Without this chaining the crash would stop at logging.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            AppLog.crash("необработанное исключение в потоке «${thread.name}»", throwable)
            previous?.uncaughtException(thread, throwable)
        }
    }
}
