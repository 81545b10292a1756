package ru.torreza.blackgroup.greeenway.core.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import ru.torreza.blackgroup.greeenway.R

/** Тяжесть баннера или уведомления: от неё зависит акцент. */
enum class BannerSeverity { ERROR, WARNING, INFO }

/** Каналы локальных напоминаний. */
object NotificationChannels {
    const val DOCUMENTS = "documents_expiry"
    const val WAYBILL = "waybill_expiry"
    const val SUBSCRIPTION = "subscription_expiry"

    /** Создаёт каналы; повторный вызов только обновляет их названия. */
    fun ensure(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        listOf(
            DOCUMENTS to "Сроки документов",
            WAYBILL to "Путевой лист",
            SUBSCRIPTION to "Подписка",
        ).forEach { (id, name) ->
            manager.createNotificationChannel(NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH))
        }
    }
}

/**
 * Показывает напоминание; нажатие открывает приложение. Тот же [id] заменяет прежнее уведомление.
 * Без разрешения на уведомления (Android 13+) ничего не показывается; [sound] = false — без звука и вибрации.
 */
fun postReminderNotification(context: Context, channelId: String, id: Int, title: String, body: String, sound: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) return
    val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
        ?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    val notification = NotificationCompat.Builder(context, channelId)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setSilent(!sound)
        .setAutoCancel(true)
        .setContentIntent(
            open?.let { PendingIntent.getActivity(context, id, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) },
        )
        .build()
    NotificationManagerCompat.from(context).notify(id, notification)
}
