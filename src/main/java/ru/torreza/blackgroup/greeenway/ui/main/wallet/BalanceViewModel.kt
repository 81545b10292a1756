/*
 * Loads the wallet balance and the operation history from AuthRepository, in cursor pages of
 * PAGE_SIZE items. firstPage replaces the list and the cursor; loadMore appends the next page
 * using `nextCursor`. Both store their coroutine in `job`, so reloading the first page cancels a
 * page that is still loading. Quiet reloads leave `loading` and `error` untouched and ignore
 * failures, so data already on screen stays.
 */
package ru.torreza.blackgroup.greeenway.ui.main.wallet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.torreza.blackgroup.greeenway.data.remote.ApiException
import ru.torreza.blackgroup.greeenway.data.remote.NetworkException
import ru.torreza.blackgroup.greeenway.data.remote.dto.BalanceOperationDto
import ru.torreza.blackgroup.greeenway.data.repository.AuthRepository

/** Кошелёк: баланс и история операций, постранично по курсору. */
@HiltViewModel
class BalanceViewModel @Inject constructor(
    private val repository: AuthRepository,
) : ViewModel() {

    /** Баланс строкой, как его прислал сервер; null — ещё не загружен. */
    var balance by mutableStateOf<String?>(null)
        private set

    var operations by mutableStateOf<List<BalanceOperationDto>>(emptyList())
        private set

    /** Первая страница ещё не получена. */
    var loading by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    var loadingMore by mutableStateOf(false)
        private set

    /** Следующая страница не загрузилась. */
    var pageError by mutableStateOf<String?>(null)
        private set

    /**
     * The cursor for the next page; null means there are no more pages.
     */
    private var nextCursor: String? = null
    /**
     * Set after the first successful page. It decides whether load() shows the spinner or reloads
     * quietly.
     */
    private var loaded = false
    private var job: Job? = null

    val hasMore: Boolean get() = nextCursor != null

    /** При входе во вкладку: первая загрузка со спиннером, потом — тихое обновление. */
    fun load() = if (loaded) refreshQuiet() else firstPage(quiet = false)

    /**
     * A retry always shows the spinner and clears the error.
     */
    fun retry() = firstPage(quiet = false)

    /** Перечитать первую страницу без спиннера (события баланса и подписки). */
    fun refreshQuiet() = firstPage(quiet = true)

    private fun firstPage(quiet: Boolean) {
        // Cancels any first-page or next-page request in flight. `loadingMore` is reset here at
        // once rather than waiting for the cancelled job's finally block.
        job?.cancel()
        loadingMore = false
        if (!quiet) {
            loading = true
            error = null
        }
        job = viewModelScope.launch {
            try {
                // Always requests without a cursor, so this call starts the history over from the
                // beginning.
                val page = repository.fetchBalanceOperations(limit = PAGE_SIZE)
                // If the page carries no balance, the previous balance is kept.
                page.balance?.let { balance = it }
                operations = page.items
                nextCursor = page.nextCursor
                pageError = null
                error = null
                loaded = true
            } catch (e: ApiException) {
                // A quiet reload that fails keeps the existing data and error as they were.
                if (!quiet) error = e.userMessage
            } catch (e: NetworkException) {
                if (!quiet) error = NO_CONNECTION
            } finally {
                // Clears the spinner on success, on failure and on cancellation.
                loading = false
            }
        }
    }

    /** Следующая страница истории. */
    fun loadMore() {
        // No cursor means the end of the history has been reached; `hasMore` is then false as
        // well.
        val cursor = nextCursor ?: return
        // Stops duplicate requests when the scroll listener fires again and again, and keeps
        // paging from starting during a first-page load.
        if (loadingMore || loading) return
        loadingMore = true
        pageError = null
        // Replaces `job`, so a later firstPage cancels this page.
        job = viewModelScope.launch {
            try {
                val page = repository.fetchBalanceOperations(limit = PAGE_SIZE, cursor = cursor)
                // Appends the new items after the ones already loaded. On failure, `nextCursor`
                // stays the same, so a retry asks for the same page again.
                operations = operations + page.items
                nextCursor = page.nextCursor
            } catch (e: ApiException) {
                pageError = e.userMessage
            } catch (e: NetworkException) {
                pageError = NO_CONNECTION
            } finally {
                loadingMore = false
            }
        }
    }

    private companion object {
        const val PAGE_SIZE = 20
        const val NO_CONNECTION = "Нет соединения. Проверьте интернет и попробуйте снова."
    }
}
