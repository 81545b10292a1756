/*
 * Runs one scheduled document reminder. It decodes kind, slot and expiry from the input, requires
 * a stored session, then tries to fetch a fresh profile within FETCH_TIMEOUT_MS. With a fresh
 * profile it uses the current thresholds and deadline and drops the reminder if the expiry has
 * changed since scheduling; otherwise it rebuilds both from the input data. deadlineMessage
 * decides whether there is anything to say, and the notification is posted under the id the
 * scheduler derives for the pair. Every return is Result.success(), so a reminder is never
 * retried.
 */
package ru.torreza.blackgroup.greeenway.core.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.time.LocalDate
import kotlinx.coroutines.withTimeoutOrNull
import ru.torreza.blackgroup.greeenway.core.documents.DeadlineThresholds
import ru.torreza.blackgroup.greeenway.core.documents.DocumentDeadline
import ru.torreza.blackgroup.greeenway.core.documents.DocumentKind
import ru.torreza.blackgroup.greeenway.core.documents.allDeadlines
import ru.torreza.blackgroup.greeenway.core.documents.deadlineMessage
import ru.torreza.blackgroup.greeenway.core.documents.moscowToday
import ru.torreza.blackgroup.greeenway.core.logging.AppLog
import ru.torreza.blackgroup.greeenway.data.remote.ApiException
import ru.torreza.blackgroup.greeenway.data.remote.NetworkException
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse
import ru.torreza.blackgroup.greeenway.data.repository.AuthRepository

/**
 * On timeout withTimeoutOrNull yields null, which sends the worker down the stored-values path
 * instead of failing.
 */
internal const val FETCH_TIMEOUT_MS = 20_000L

class DocumentReminderWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * The worker's constructor receives no injected dependencies, so the repository is pulled from
     * the singleton component through this entry point.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Deps {
        fun authRepository(): AuthRepository
    }

    override suspend fun doWork(): Result {
        // A missing or unrecognised kind, slot or expiry ends the job quietly rather than failing,
        // for example when a stored kind name no longer matches any enum entry.
        val kind = inputData.getString(KEY_KIND)
            ?.let { name -> DocumentKind.entries.firstOrNull { it.name == name } }
            ?: return Result.success()
        val slot = inputData.getString(KEY_SLOT)
            ?.let { name -> DocumentExpiryScheduler.Slot.entries.firstOrNull { it.name == name } }
            ?: return Result.success()
        val inputExpiry = inputData.getString(KEY_EXPIRY)
            ?.let { raw -> runCatching { LocalDate.parse(raw) }.getOrNull() }
            ?: return Result.success()
        // Sound defaults to on when the key is absent.
        val sound = inputData.getBoolean(KEY_SOUND, true)

        val authRepo = EntryPointAccessors.fromApplication(applicationContext, Deps::class.java).authRepository()
        // Without a stored session nothing is fetched or shown.
        if (!authRepo.hasStoredSession()) return Result.success()

        val fresh: MeResponse? = try {
            withTimeoutOrNull(FETCH_TIMEOUT_MS) { authRepo.fetchMe() }
        } catch (e: ApiException) {
            // 401 and 403 end the job with no notification; any other API error falls through to
            // the stored values.
            if (e.code == 401 || e.code == 403) return Result.success()
            null
        } catch (e: NetworkException) {
            null
        }

        val thresholds: DeadlineThresholds
        val deadline: DocumentDeadline
        if (fresh != null) {
            thresholds = DeadlineThresholds.of(fresh.documentDeadlines)
            // A kind absent from the fresh profile means there is nothing left to remind about.
            deadline = actual(fresh, kind) ?: return Result.success()
            // The reminder was planned for another expiry date.
            if (deadline.expiry != inputExpiry) return Result.success()
        } else {
            // No fresh profile: fall back to the values stored with the request.
            thresholds = DeadlineThresholds(
                inputData.getInt(KEY_WARNING_DAYS, 30),
                inputData.getInt(KEY_URGENT_DAYS, 7),
            )
            deadline = DocumentDeadline(kind, null, inputExpiry)
        }

        // moscowToday matches the scheduler's Moscow zone. A null message means no notification is
        // posted.
        val message = deadlineMessage(deadline, moscowToday(), thresholds)
            ?: return Result.success()
        AppLog.data(
            "документы: напоминание ${
                kind.name.lowercase()
            } ${
                slot.name.lowercase()
            }",
        )
        postReminderNotification(
            applicationContext,
            NotificationChannels.DOCUMENTS,
            DocumentExpiryScheduler.notifId(kind, slot),
            message.title,
            message.body,
            sound,
        )
        return Result.success()
    }

    private fun actual(response: MeResponse, kind: DocumentKind): DocumentDeadline? =
        response.allDeadlines().firstOrNull { it.kind == kind }

    /**
     * These keys must match the ones the scheduler writes with workDataOf; a renamed key makes the
     * worker read null or the defaults.
     */
    companion object {
        const val KEY_EXPIRY = "expiry"
        const val KEY_KIND = "kind"
        const val KEY_SLOT = "slot"
        const val KEY_SOUND = "sound"
        const val KEY_URGENT_DAYS = "urgent_days"
        const val KEY_WARNING_DAYS = "warning_days"
    }
}
