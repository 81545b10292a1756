package ru.torreza.blackgroup.greeenway.ui.main.waybill

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import ru.torreza.blackgroup.greeenway.core.epl.EplDownloadException
import ru.torreza.blackgroup.greeenway.core.epl.EplStore
import ru.torreza.blackgroup.greeenway.core.geo.GeoEvent
import ru.torreza.blackgroup.greeenway.core.geo.GeoLogger
import ru.torreza.blackgroup.greeenway.data.remote.dto.WaybillDto

/**
 * Drives the full-screen EPL document viewer: downloads the document (or reuses the
 * cached copy) and exposes the viewer state. A newer `revision` of the document on
 * screen replaces the shown one.
 */
@HiltViewModel
class EplViewModel @Inject constructor(
    private val store: EplStore,
    private val geoLogger: GeoLogger,
) : ViewModel() {

    var state: EplViewerState by mutableStateOf(EplViewerState.Hidden)
        private set

    /** The (waybill, revision) the current/pending state refers to. */
    private var shownWaybillId: String? = null
    private var shownRevision: String? = null
    private var shownWaybill: WaybillDto? = null

    /** Bumped when a newer revision replaces the shown one so the host re-mounts the viewer. */
    private var viewToken = 0

    /**
     * Emit EPL_VIEW, then download (or reuse the cache) and show the viewer.
     * Does nothing while the viewer is already shown.
     */
    fun open(waybill: WaybillDto) {
        // Any state other than Hidden blocks this, including Failed and Done. After a failure the
        // way back is retry(), not open().
        if (state !is EplViewerState.Hidden) return
        geoLogger.record(GeoEvent.EPL_VIEW, waybill.id)

        // The revision is null when the waybill carries no EPL, and it is passed on as null to the
        // cache and the download.
        val revision = waybill.epl?.revision
        shownWaybillId = waybill.id
        shownRevision = revision

        // Warm path: the current revision is already on disk → show immediately, no spinner.
        store.cached(waybill.id, revision)?.let { file ->
            state = EplViewerState.Viewing(file, viewToken)
            return
        }
        download(waybill)
    }

    /** Download again after a failure, unless a download is already running; by default the waybill that was opened. */
    fun retry(waybill: WaybillDto? = shownWaybill) {
        if (state is EplViewerState.Downloading || waybill == null) return
        download(waybill)
    }

    /**
     * Fetch a ready document ahead of time in the background. Failures are swallowed
     * and nothing is shown.
     */
    fun prefetch(waybill: WaybillDto) {
        val epl = waybill.epl ?: return
        if (!epl.ready) return
        viewModelScope.launch {
            // Progress is ignored and the result is dropped. The only effect is whatever the store
            // keeps for a later open().
            store.obtain(waybill.id, epl.revision) {}
        }
    }

    /**
     * Called with the active waybill. When the document currently on screen has a
     * differing ready `revision`, swap it — a new view token re-mounts the viewer.
     */
    fun onActiveWaybillChanged(waybill: WaybillDto?) {
        val wb = waybill ?: return
        val epl = wb.epl ?: return
        if (!epl.ready) return
        // Only a swap within the same waybill counts. A different waybill, or one with no viewer
        // open, is left to open().
        if (wb.id != shownWaybillId || epl.revision == shownRevision) return
        if (state !is EplViewerState.Viewing) return
        val newRevision = epl.revision

        viewModelScope.launch {
            val result = store.obtain(wb.id, newRevision) {}
            result.onSuccess { file ->
                // Ignore if the operator closed or moved on while we downloaded.
                if (state is EplViewerState.Viewing && wb.id == shownWaybillId) {
                    shownRevision = newRevision
                    // The token only grows, and close() never resets it. open() and revealViewer()
                    // reuse the current value, so only a revision swap re-mounts the viewer.
                    viewToken++
                    state = EplViewerState.Viewing(file, viewToken)
                }
            }
            // On failure keep the currently shown document.
        }
    }

    private fun download(waybill: WaybillDto) {
        val revision = waybill.epl?.revision
        shownWaybillId = waybill.id
        shownRevision = revision
        shownWaybill = waybill
        state = EplViewerState.Downloading(0f)

        viewModelScope.launch {
            // Progress and the result count only while this download is still on screen, so a
            // viewer closed meanwhile stays closed.
            val current = { state is EplViewerState.Downloading && shownWaybillId == waybill.id }
            val result = store.obtain(waybill.id, revision) { progress ->
                if (current()) state = EplViewerState.Downloading(progress)
            }
            if (!current()) return@launch
            // A success lands in Done rather than Viewing. revealViewer() must be called to show
            // the file.
            state = result.fold(
                onSuccess = { file -> EplViewerState.Done(file) },
                onFailure = { cause -> EplViewerState.Failed(messageFor(cause)) },
            )
        }
    }

    /** Move from the downloaded result to the live viewer. */
    fun revealViewer() {
        // This does nothing unless a download has just finished.
        val done = state as? EplViewerState.Done ?: return
        state = EplViewerState.Viewing(done.file, viewToken)
    }

    /** Close the viewer and forget the shown document. */
    fun close() {
        state = EplViewerState.Hidden
        shownWaybillId = null
        shownRevision = null
    }

    /** Reset the viewer to hidden. */
    fun reset() = close()

    private fun messageFor(cause: Throwable): String = when {
        // A 404 is read as the document still being generated. Every other failure gets the
        // connection message.
        cause is EplDownloadException && cause.code == 404 ->
            "Документ ещё формируется. Подождите несколько секунд и попробуйте снова."
        else ->
            "Не удалось загрузить документ. Проверьте соединение и попробуйте снова."
    }
}
