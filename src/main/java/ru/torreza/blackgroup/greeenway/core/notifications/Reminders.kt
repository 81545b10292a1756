package ru.torreza.blackgroup.greeenway.core.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import dagger.hilt.android.EntryPointAccessors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.withTimeoutOrNull
import ru.torreza.blackgroup.greeenway.core.logging.AppLog
import ru.torreza.blackgroup.greeenway.data.remote.ApiException
import ru.torreza.blackgroup.greeenway.data.remote.NetworkException
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse

/** Ключи входных данных, общие для задач напоминаний о листе и о подписке. */
internal const val KEY_SLOT = "slot"
internal const val KEY_SOUND = "sound"

/**
 * Ставит напоминание [name] на момент [fireAtMs] (заменяя прежнее) или снимает его, если момента нет
 * или он уже прошёл.
 */
internal inline fun <reified W : ListenableWorker> WorkManager.planReminder(name: String, fireAtMs: Long?, input: Data) {
    val delay = fireAtMs?.minus(System.currentTimeMillis())
    if (delay == null || delay <= 0) {
        cancelUniqueWork(name)
        return
    }
    val request = OneTimeWorkRequestBuilder<W>()
        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
        .setInputData(input)
        .build()
    enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, request)
}

/** Что известно о профиле в момент напоминания. */
internal sealed interface ReminderProfile {
    /** Сессии нет или доступ отозван (401/403): напоминание не показывается. */
    data object Stop : ReminderProfile

    /** Профиль не получен (сеть, таймаут, иная ошибка API): напоминание по данным, сохранённым в задаче. */
    data object Unknown : ReminderProfile

    data class Fresh(val me: MeResponse) : ReminderProfile
}

/** Свежий /me перед показом напоминания — те же правила, что у [DocumentReminderWorker]. */
internal suspend fun reminderProfile(context: Context): ReminderProfile {
    val repo = EntryPointAccessors.fromApplication(context, DocumentReminderWorker.Deps::class.java).authRepository()
    if (!repo.hasStoredSession()) return ReminderProfile.Stop
    return try {
        withTimeoutOrNull(FETCH_TIMEOUT_MS) { repo.fetchMe() }?.let { ReminderProfile.Fresh(it) } ?: ReminderProfile.Unknown
    } catch (e: ApiException) {
        if (e.code == 401 || e.code == 403) ReminderProfile.Stop else ReminderProfile.Unknown
    } catch (e: NetworkException) {
        ReminderProfile.Unknown
    }
}

/** Слот напоминания из входных данных задачи; null — вход не разбирается (напоминание молча снимается). */
internal inline fun <reified E : Enum<E>> CoroutineWorker.slotInput(): E? =
    inputData.getString(KEY_SLOT)?.let { name -> enumValues<E>().firstOrNull { it.name == name } }

/** Показ напоминания задачей: строка в журнал и уведомление (со звуком — по настройке при планировании). */
internal fun CoroutineWorker.showReminder(channelId: String, id: Int, message: Pair<String, String>, what: String) {
    AppLog.data("$what: напоминание")
    postReminderNotification(
        applicationContext, channelId, id, message.first, message.second, inputData.getBoolean(KEY_SOUND, true),
    )
}
