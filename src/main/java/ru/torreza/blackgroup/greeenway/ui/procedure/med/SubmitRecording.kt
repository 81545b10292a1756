/*
 * Submits a finished exam recording from Compose state: it clears earlier error and progress
 * flags, waits for the video flag, checks that the recording can be sent, then uploads a snapshot
 * of the video, audio and photos. Upload progress is written into shared state, and temporary
 * files are deleted only after a successful upload.
 */
package ru.torreza.blackgroup.greeenway.ui.procedure.med

import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import ru.torreza.blackgroup.greeenway.core.logging.AppLog
import ru.torreza.blackgroup.greeenway.core.media.AudioLevelMeter
import ru.torreza.blackgroup.greeenway.ui.procedure.MedExamResult

/**
 * Отправляет запись осмотра: до 12 секунд ждёт готовности видео, проверяет,
 * что запись пригодна, и передаёт её в [onSubmit]. После успешной отправки
 * удаляет временные файлы и вызывает [onDone], при ошибке показывает её текст.
 */
internal suspend fun submitRecording(
    onSubmit: suspend (MedExamResult, (Float) -> Unit) -> Result<Unit>,
    capturedPhotos: ConcurrentHashMap<String, File>,
    submitError: MutableState<String?>,
    recordingBroken: MutableState<Boolean>,
    uploadProgress: MutableState<Float?>,
    videoReady: MutableState<Boolean>,
    videoFile: MutableState<File?>,
    recordingUnusable: MutableState<Boolean>,
    pcmFile: MutableState<File?>,
    onDone: () -> Unit,
) {
    submitError.value = null
    recordingBroken.value = false
    uploadProgress.value = null
    // This runs at most 120 times with 100 ms pauses, about 12 seconds. Once the video is ready,
    // return@repeat ends only the current pass, so the remaining passes return at once without
    // pausing.
    repeat(120) {
        if (videoReady.value) return@repeat
        delay(100)
    }
    val file = videoFile.value
    // videoReady is checked again because the wait above may have run out.
    if (file == null || !videoReady.value || recordingUnusable.value) {
        recordingBroken.value = true
        submitError.value = "Запись прервалась, отправить её нельзя. Нужно пройти осмотр заново."
        AppLog.error("ДМО: запись непригодна (ready=${videoReady.value}, unusable=${recordingUnusable.value})")
        return
    }
    // toMap() copies the photo map, so later changes to capturedPhotos do not alter the result.
    val result = MedExamResult(
        file,
        pcmFile.value,
        AudioLevelMeter.SAMPLE_RATE,
        capturedPhotos.toMap(),
        null,
    )
    onSubmit(result) { uploadProgress.value = it }
        .onSuccess {
            // runCatching keeps a failed delete from skipping onDone().
            runCatching {
                videoFile.value?.delete()
                pcmFile.value?.delete()
                for (photo in capturedPhotos.values) photo.delete()
            }
            onDone()
        }
        .onFailure { submitError.value = it.message ?: "Не удалось отправить данные. Проверьте интернет." }
}
