package ru.torreza.blackgroup.greeenway.ui.main.documents

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.LocalDate
import javax.inject.Inject
import kotlinx.coroutines.launch
import ru.torreza.blackgroup.greeenway.core.documents.DeadlineMessage
import ru.torreza.blackgroup.greeenway.core.documents.DeadlineStage
import ru.torreza.blackgroup.greeenway.core.documents.DeadlineThresholds
import ru.torreza.blackgroup.greeenway.core.documents.DocumentDeadline
import ru.torreza.blackgroup.greeenway.core.documents.allDeadlines
import ru.torreza.blackgroup.greeenway.core.documents.deadlineMessage
import ru.torreza.blackgroup.greeenway.core.documents.DocumentNoticeStore
import ru.torreza.blackgroup.greeenway.core.documents.moscowToday
import ru.torreza.blackgroup.greeenway.core.documents.noticeKey
import ru.torreza.blackgroup.greeenway.core.documents.stageLabel
import ru.torreza.blackgroup.greeenway.core.logging.AppLog
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse

/**
 * Напоминания о сроках документов.
 *
 * О сроках стадии WARNING сообщают баннеры, о почти истёкших и истёкших — диалоговое окно. Показанное запоминаем
 * (см. DocumentNoticeStore), чтобы не напоминать об одном сроке дважды; несколько срочных сроков собираются в одно
 * окно.
 */
@HiltViewModel
class DocumentNoticeViewModel @Inject constructor(
    private val store: DocumentNoticeStore,
) : ViewModel() {

    /** Окно, которое сейчас показываем. Одновременно — только одно: следующее ждёт закрытия. */
    var dialog: DocumentDialog? by mutableStateOf(null)
        private set

    /** Счётчик закрытых окон. */
    var dismissals by mutableIntStateOf(0)
        private set

    /**
     * Пересчитывает напоминания по свежим данным.
     *
     * [onBanner] получает по баннеру на каждый ещё не показанный срок стадии WARNING, если срочных сроков нет и окно
     * не открыто. При [enabled] = false окно снимается и ничего не пересчитывается.
     */
    fun refresh(me: MeResponse, enabled: Boolean, onBanner: (DocumentBanner) -> Unit) {
        // When disabled, nothing is marked shown, so pending reminders return once it is enabled
        // again.
        if (!enabled) {
            dialog = null
            return
        }
        viewModelScope.launch {
            val now = moscowToday()
            val thresholds = DeadlineThresholds.of(me.documentDeadlines)
            val shown = store.shown()
            val pending = allDeadlines(me)
                .map { it to it.stage(now, thresholds) }
                .filter { (deadline, stage) -> stage >= DeadlineStage.WARNING && noticeKey(deadline, stage) !in shown }

            // An open dialog also routes here: showDialog then returns at once, and the WARNING
            // deadlines are not marked shown, so their banners can come on a later refresh.
            if (dialog != null || pending.any { (_, stage) -> stage >= DeadlineStage.URGENT }) {
                // Есть срочное или окно уже открыто — баннеры не показываем.
                showDialog(pending, now, thresholds)
                return@launch
            }

            val warnings = pending.filter { (_, stage) -> stage == DeadlineStage.WARNING }
            warnings.forEach { (deadline, _) ->
                deadlineMessage(deadline, now, thresholds)?.let { message ->
                    AppLog.ui("документы: плашка «${message.title}»")
                    onBanner(DocumentBanner(message, deadline.kind.profileSection))
                }
            }
            // Keys are marked shown only after every banner has been sent.
            store.markShown(warnings.map { (it, stage) -> noticeKey(it, stage) })
        }
    }

    /** Собирает почти истёкшие и истёкшие сроки в одно окно, если окно ещё не открыто. */
    private fun showDialog(
        pending: List<Pair<DocumentDeadline, DeadlineStage>>,
        now: LocalDate,
        thresholds: DeadlineThresholds,
    ) {
        if (dialog != null) return
        // Sorted by stage, most advanced first. The dialog's profile section is taken from the
        // first entry.
        val urgent = pending.filter { (_, stage) -> stage >= DeadlineStage.URGENT }.sortedByDescending { it.second }
        if (urgent.isEmpty()) return

        val message = if (urgent.size == 1) {
            // With no message for the single deadline, no dialog opens and nothing is marked
            // shown, so the next refresh tries again.
            deadlineMessage(urgent.first().first, now, thresholds) ?: return
        } else {
            val hasExpired = urgent.any { it.second == DeadlineStage.EXPIRED }
            DeadlineMessage(
                title = if (hasExpired) "Истёк срок документов" else "Истекают сроки документов",
                body = urgent.joinToString("\n") { (d, _) ->
                    "${d.kind.short}: ${stageLabel(d, now, thresholds).replaceFirstChar(Char::lowercase)}"
                } + "\n\nПродлите документы и сообщите новые данные менеджеру парка.",
            )
        }

        AppLog.ui("документы: окно «${message.title}»")
        dialog = DocumentDialog(
            message = message,
            section = urgent.first().first.kind.profileSection,
            // Ключи всех сроков окна — при закрытии они отмечаются показанными.
            keys = urgent.map { (it, stage) -> noticeKey(it, stage) },
        )
    }

    /** Закрывает окно, отмечает его сроки показанными и увеличивает [dismissals]. */
    fun dismiss() {
        val closed = dialog ?: return
        dialog = null
        viewModelScope.launch {
            // Keys are recorded only on close, not when the dialog opens. If it never closes, the
            // same deadlines come back on the next refresh.
            store.markShown(closed.keys)
            // This is incremented only after the keys are stored, so a refresh triggered by it no
            // longer sees them as pending.
            dismissals++
        }
    }

    /** Закрывает окно и забывает все показанные напоминания. */
    fun reset() {
        dialog = null
        viewModelScope.launch { store.clear() }
    }
}
