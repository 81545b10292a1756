/*
 * Looks up the newest published build so it can be downloaded and installed again. start cancels
 * any lookup that is still running, resets the state and asks the repository about updates against
 * version code 0. The found release, or failed when there is no build with a download URL, decides
 * which of three dialogs ReinstallDialog shows: searching, download offer, or error with retry.
 * close cancels the lookup and resets the state.
 */
package ru.torreza.blackgroup.greeenway.ui.main.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.torreza.blackgroup.greeenway.data.remote.dto.AppVersionDto
import ru.torreza.blackgroup.greeenway.data.repository.AuthRepository
import ru.torreza.blackgroup.greeenway.ui.components.AppDialog
import ru.torreza.blackgroup.greeenway.ui.main.MainScreenComposables

/** Переустановка: ищет последнюю опубликованную сборку, чтобы скачать её заново. */
@HiltViewModel
class ReinstallViewModel @Inject constructor(
    private val repository: AuthRepository,
) : ViewModel() {

    var loading by mutableStateOf(false)
        private set

    /** Найденная сборка; null вместе с [failed] — ссылку получить не удалось. */
    var release by mutableStateOf<AppVersionDto?>(null)
        private set

    /**
     * Set only after a finished lookup gave no build with a download URL.
     */
    var failed by mutableStateOf(false)
        private set

    /**
     * The running lookup, kept so a restart or close can cancel it before it writes its result.
     */
    private var job: Job? = null

    fun start() {
        // The old job is cancelled first so that a late result from it cannot overwrite the new
        // lookup's state.
        job?.cancel()
        release = null
        failed = false
        loading = true
        job = viewModelScope.launch {
            // Код версии 0: сервер отдаёт последнюю сборку, какая бы ни стояла.
            release = repository.checkAppUpdate(0)?.latest?.takeIf { it.downloadUrl != null }
            // A null response and a build without downloadUrl both count as failure.
            failed = release == null
            loading = false
        }
    }

    fun close() {
        job?.cancel()
        loading = false
        release = null
        failed = false
    }
}

@Composable
fun ReinstallDialog(vm: ReinstallViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val release = vm.release
    // The branches are checked in order, loading first; the else branch does not read failed, so
    // it covers any state that is neither loading nor holding a release.
    when {
        vm.loading -> AppDialog(
            title = "Переустановка",
            message = "Ищем последнюю версию…",
            confirmText = "Отмена",
            onConfirm = onDismiss,
            onDismiss = onDismiss,
            icon = MainScreenComposables.systemUpdateIcon,
            singleButton = true,
        )
        release != null -> AppDialog(
            title = "Переустановить приложение?",
            message = "Скачайте версию ${release.versionName} и установите её заново.",
            confirmText = "Скачать",
            onConfirm = {
                runCatching {
                    // runCatching absorbs a failure to start the viewer, for example when no app
                    // can open the URL, and the dialog is dismissed either way; downloadUrl is
                    // non-null because start keeps only such builds.
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(release.downloadUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
                onDismiss()
            },
            onDismiss = onDismiss,
            icon = MainScreenComposables.systemUpdateIcon,
        )
        else -> AppDialog(
            title = "Не удалось получить ссылку",
            message = "Проверьте подключение к интернету и попробуйте снова.",
            confirmText = "Повторить",
            onConfirm = vm::start,
            onDismiss = onDismiss,
            dismissText = "Закрыть",
        )
    }
}
