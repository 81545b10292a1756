/*
 * Holds support-screen state as Compose state and runs every repository request through call(),
 * which manages loading and error. send() adds a sending guard so create, reply and attach cannot
 * overlap; each replaces currentTicket with the server's answer. Realtime events arrive through
 * onRealtimeEvent, which marks other tickets unread and quietly refreshes the open ticket and the
 * list. reset() clears everything.
 */
package ru.torreza.blackgroup.greeenway.ui.support

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.torreza.blackgroup.greeenway.core.logging.AppLog
import ru.torreza.blackgroup.greeenway.data.remote.dto.SupportAttachmentDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.SupportThemeDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.SupportTicketDetailDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.SupportTicketDto
import ru.torreza.blackgroup.greeenway.data.repository.AuthRepository
import ru.torreza.blackgroup.greeenway.ui.components.deletePhotoFile

/** Версия и сборка приложения, что уходят с обращением (те же, что в device-info). */
private const val APP_VERSION = "2.1.1-dev"
private const val APP_BUILD = "261111"

/**
 * Обращения в поддержку: темы, список, открытое обращение ([currentTicket]) с перепиской.
 * Ответы по обращениям, которые водитель ещё не открыл, копятся в [unread] (точка на вкладке профиля).
 */
@HiltViewModel
class SupportViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: AuthRepository,
) : ViewModel() {
    var themes by mutableStateOf<List<SupportThemeDto>>(emptyList())
        private set
    /**
     * null means the list was never loaded; refreshActiveQuiet refetches it only once it is
     * non-null.
     */
    var tickets by mutableStateOf<List<SupportTicketDto>?>(null)
        private set
    /** Обращение, открытое на экране переписки; null — переписка закрыта. */
    var currentTicket by mutableStateOf<SupportTicketDetailDto?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var sending by mutableStateOf(false)
        private set
    /**
     * The setter is public, so the screen can clear a shown error itself.
     */
    var error by mutableStateOf<String?>(null)
    var unread by mutableStateOf<Set<String>>(emptySet())
        private set

    /** Темы и список обращений. */
    fun load() = call(showLoading = true) {
        // Themes are fetched only while the list is empty, which means once until reset().
        if (themes.isEmpty()) themes = repository.fetchSupportThemes()
        tickets = repository.fetchSupportTickets()
    }

    fun openTicket(id: String) {
        // Opening a ticket clears its unread mark before the fetch.
        unread = unread - id
        // Reopening the same ticket keeps the old copy visible during the reload. A different id
        // blanks it, so another ticket's messages never show under the new one.
        if (currentTicket?.id != id) currentTicket = null
        call(showLoading = true) { currentTicket = repository.fetchSupportTicket(id) }
    }

    fun closeTicket() {
        currentTicket = null
    }

    /** Новое обращение с журналом приложения; созданное сразу открывается. */
    fun create(themeIds: List<String>, text: String, photos: List<Uri>, onCreated: () -> Unit) = send {
        // Photos are deleted only after the ticket is created; if the call throws, they remain for
        // a retry.
        currentTicket = repository.createSupportTicket(themeIds, text.trim(), photos, exportLogs(), APP_VERSION, APP_BUILD)
        photos.forEach(context::deletePhotoFile)
        onCreated()
        // onCreated runs before the list refresh, so a failing list fetch sets error but does not
        // undo the creation.
        tickets = repository.fetchSupportTickets()
    }

    /** Ответ в открытое обращение; пустой текст не отправляется. */
    fun sendMessage(text: String, onSent: () -> Unit) {
        val id = currentTicket?.id ?: return
        // Blank text returns before send, so no request is made and the sending flag is not
        // touched.
        if (text.isBlank()) return
        send {
            currentTicket = repository.sendSupportMessage(id, text.trim())
            onSent()
        }
    }

    /** Снимки (с журналом) в открытое обращение. */
    fun attach(photos: List<Uri>) {
        val id = currentTicket?.id ?: return
        // An empty photo list returns early without a request.
        if (photos.isEmpty()) return
        send {
            currentTicket = repository.sendSupportAttachment(id, photos, exportLogs(), "")
            photos.forEach(context::deletePhotoFile)
        }
    }

    /** Скачивает вложение открытого обращения в кэш и отдаёт файл. */
    fun download(attachment: SupportAttachmentDto, onReady: (File) -> Unit) {
        val id = currentTicket?.id ?: return
        call(showLoading = true) {
            // Keeps only the last path segment and falls back to the attachment id. Example: name
            // a/b/scan.pdf with id 7 becomes support/7_scan.pdf in the cache directory.
            val name = attachment.name.substringAfterLast('/').ifBlank { attachment.id }
            onReady(repository.downloadSupportAttachment(id, attachment.id, File(context.cacheDir, "support/${attachment.id}_$name")))
        }
    }

    fun reset() {
        themes = emptyList()
        tickets = null
        currentTicket = null
        unread = emptySet()
        error = null
    }

    /** Событие support_* по обращению [id]: открытое обновляется, иначе ответ помечается непрочитанным. */
    fun onRealtimeEvent(id: String?) {
        // Events for tickets other than the open one, or when none is open, add to unread; a null
        // id only triggers the refresh.
        if (id != null && id != currentTicket?.id) unread = unread + id
        refreshActiveQuiet()
    }

    /** Тихо (без индикатора и ошибок) перечитывает открытое обращение и список. */
    fun refreshActiveQuiet() = call(quiet = true) {
        // The fetched ticket is applied only if the same id is still open, so a ticket closed or
        // switched during the request is not reopened.
        currentTicket?.id?.let { id -> repository.fetchSupportTicket(id).takeIf { currentTicket?.id == id }?.let { currentTicket = it } }
        if (tickets != null) tickets = repository.fetchSupportTickets()
    }

    private suspend fun exportLogs(): File = withContext(Dispatchers.IO) {
        // Without an installed AppLog, an empty logs.txt in the cache directory is sent instead.
        AppLog.installed?.export() ?: File(context.cacheDir, "logs.txt").apply { writeText("") }
    }

    private fun send(block: suspend () -> Unit) {
        // A second send while one is running is dropped, not queued. onDone clears the flag in
        // finally, whatever the result.
        if (sending) return
        sending = true
        call(onDone = { sending = false }) { block() }
    }

    private fun call(
        showLoading: Boolean = false,
        quiet: Boolean = false,
        onDone: () -> Unit = {},
        block: suspend () -> Unit,
    ) = viewModelScope.launch {
        // showLoading wraps the block in loading true and false. Quiet calls keep the current
        // error and never set a new one.
        if (showLoading) loading = true
        if (!quiet) error = null
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so viewModelScope can stop the job instead of it showing as
            // an error.
            throw e
        } catch (e: Exception) {
            // Exceptions without a message fall back to a generic text.
            if (!quiet) error = e.message ?: "Не удалось выполнить запрос."
        } finally {
            if (showLoading) loading = false
            onDone()
        }
    }
}
