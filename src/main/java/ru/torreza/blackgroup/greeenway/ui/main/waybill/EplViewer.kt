/*
 * Shows an electronic waybill over the screen, driven by EplViewerState: Downloading shows a
 * progress bar, Failed shows the message with retry and close, Done asks the caller through
 * onViewed to move on, and Viewing renders the PDF. The state comes through a provider lambda and
 * is read once per composition, so every branch below sees the same value. PdfPages renders all
 * pages on the IO dispatcher into bitmaps as wide as the screen and lists them in a LazyColumn.
 * Any failure while opening or rendering the file becomes an empty list, which is shown as an
 * error message.
 */
package ru.torreza.blackgroup.greeenway.ui.main.waybill

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.torreza.blackgroup.greeenway.ui.components.PrimaryButton

/** Состояние просмотрщика ЭПЛ: скрыт, загрузка, файл получен, показ документа или ошибка. */
sealed interface EplViewerState {
    /**
     * While hidden, the overlay returns before drawing anything or registering its back handler.
     */
    data object Hidden : EplViewerState
    /**
     * Passed straight to a determinate LinearProgressIndicator, so it is expected in 0f..1f.
     */
    data class Downloading(val progress: Float) : EplViewerState
    /**
     * The file has arrived but is not shown yet; the overlay only shows a spinner and calls
     * onViewed.
     */
    data class Done(val file: File) : EplViewerState
    /** [token] меняется, когда новая ревизия документа заменяет показанную. */
    data class Viewing(val file: File, val token: Int) : EplViewerState
    /**
     * Shown centred above a retry button and a close button.
     */
    data class Failed(val message: String) : EplViewerState
}

/**
 * Полноэкранный просмотр ЭПЛ поверх интерфейса: прогресс загрузки, ошибка с повтором и сам PDF
 * постранично. Полученный файл ([EplViewerState.Done]) передаётся в показ через [onViewed].
 */
@Composable
fun EplViewerOverlay(
    stateProvider: () -> EplViewerState,
    onViewed: () -> Unit,
    onRetry: () -> Unit,
    onClose: () -> Unit,
) {
    val state = stateProvider()
    // Returning here also skips BackHandler, so back presses reach the screen underneath while the
    // viewer is hidden.
    if (state is EplViewerState.Hidden) return
    // Back closes the viewer instead of leaving the screen below it.
    BackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).systemBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Электронный путевой лист",
                Modifier.weight(1f).padding(start = 12.dp),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            IconButton(onClick = onClose) { Icon(Icons.Rounded.Close, contentDescription = "Закрыть") }
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            when (state) {
                is EplViewerState.Downloading -> Column(
                    Modifier.padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text("Загружаем документ…", color = MaterialTheme.colorScheme.onBackground)
                    LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
                }
                is EplViewerState.Done -> {
                    // Keyed on the file, so onViewed runs once for each new file and not on every
                    // recomposition while Done stays.
                    LaunchedEffect(state.file) { onViewed() }
                    CircularProgressIndicator()
                }
                is EplViewerState.Failed -> Column(
                    Modifier.padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(state.message, color = MaterialTheme.colorScheme.onBackground, textAlign = TextAlign.Center)
                    PrimaryButton("Повторить", onRetry, Modifier.fillMaxWidth())
                    OutlinedButton(onClose, Modifier.fillMaxWidth()) { Text("Закрыть") }
                }
                is EplViewerState.Viewing -> key(state.token) { PdfPages(state.file) }
                // Never reached because of the early return; listed so the when covers every
                // subtype.
                EplViewerState.Hidden -> Unit
            }
        }
    }
}

/** Страницы PDF одна под другой, по ширине экрана. */
@Composable
private fun PdfPages(file: File) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Bitmaps are made at the real pixel width, for example 360dp at density 3 gives 1080px.
        // The floor of 1 prevents a zero-width bitmap, which createBitmap rejects.
        val widthPx = with(LocalDensity.current) { maxWidth.roundToPx() }.coerceAtLeast(1)
        // Rendering starts again when the file or width changes, for example on rotation. The old
        // bitmaps stay on screen until the new list is ready.
        val pages by produceState<List<Bitmap>?>(null, file, widthPx) {
            // A corrupt or unreadable file gives an empty list rather than a crash, so the when
            // below treats it like a document with no pages.
            value = withContext(Dispatchers.IO) { runCatching { renderPdf(file, widthPx) }.getOrDefault(emptyList()) }
        }
        when {
            pages == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            // Empty means either a render failure or a PDF with zero pages; both show the same
            // message.
            pages!!.isEmpty() -> Text(
                "Не удалось открыть документ.",
                Modifier.align(Alignment.Center).padding(32.dp),
                color = MaterialTheme.colorScheme.onBackground,
            )
            else -> LazyColumn(Modifier.fillMaxSize().background(Color.LightGray)) {
                // The page number starts at 1 and is used as the accessibility description.
                itemsIndexed(pages!!) { index, page ->
                    Image(page.asImageBitmap(), "Страница ${index + 1}", Modifier.fillMaxWidth().padding(bottom = 8.dp))
                }
            }
        }
    }
}

/**
 * use closes the page, then the renderer, then the descriptor. Each page is closed before the next
 * one opens, since PdfRenderer allows only one open page at a time. Height keeps the page's aspect
 * ratio: a 595×842 page at 1080px gives 1080*842/595 = 1528px. The width floor of 1 avoids
 * division by zero.
 */
private fun renderPdf(file: File, widthPx: Int): List<Bitmap> =
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
        PdfRenderer(fd).use { pdf ->
            List(pdf.pageCount) { index ->
                pdf.openPage(index).use { page ->
                    Bitmap.createBitmap(widthPx, widthPx * page.height / page.width.coerceAtLeast(1), Bitmap.Config.ARGB_8888).apply {
                        // PdfRenderer draws onto the bitmap as it is, so without a white fill,
                        // pages with no background would let the gray list show through.
                        eraseColor(android.graphics.Color.WHITE)
                        // With no clip and no transform, the page is scaled to fill the whole
                        // bitmap.
                        page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
            }
        }
    }
