package ru.torreza.blackgroup.greeenway.core.upload

import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import ru.torreza.blackgroup.greeenway.data.repository.AuthRepository

/**
 * Загрузка подготовленных осмотров. Загрузка идёт в собственной области приложения: уход с
 * экрана её не прерывает, а новая попытка того же осмотра вытесняет прежнюю.
 */
@Singleton
class ExamUploadManager @Inject constructor(
    private val repository: AuthRepository,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val uploads = mutableMapOf<String, Deferred<Result<Unit>>>()

    /** Отменяет незавершённую загрузку осмотра [examId] и ждёт её остановки. */
    suspend fun cancelAndAwait(examId: String) {
        val running = synchronized(uploads) { uploads.remove(examId) } ?: return
        running.cancel()
        runCatching { running.join() }
    }

    /**
     * Ставит загрузку папки [stagedDir] осмотра [examId] и ждёт её итога; [onProgress] — доля 0..1.
     * Ошибка загрузки приходит как [Result.failure].
     */
    suspend fun enqueueAndAwait(examId: String, stagedDir: File, onProgress: (Float) -> Unit): Result<Unit> {
        cancelAndAwait(examId)
        val upload = synchronized(uploads) {
            scope.async {
                try {
                    repository.uploadStagedExam(stagedDir, onProgress = onProgress)
                    Result.success(Unit)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }.also { uploads[examId] = it }
        }
        return try {
            upload.await()
        } finally {
            synchronized(uploads) { if (uploads[examId] === upload) uploads.remove(examId) }
        }
    }
}
