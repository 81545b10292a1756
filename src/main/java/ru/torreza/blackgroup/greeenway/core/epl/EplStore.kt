package ru.torreza.blackgroup.greeenway.core.epl

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.torreza.blackgroup.greeenway.data.remote.MobileApi
import ru.torreza.blackgroup.greeenway.data.remote.NetworkException

/**
 * Файловый кэш ЭПЛ: один файл на путевой лист и ревизию документа (`filesDir/epl/`).
 * Новая ревизия вытесняет прежние файлы того же путевого листа.
 */
@Singleton
class EplStore @Inject constructor(
    @ApplicationContext context: Context,
    private val api: MobileApi,
) {
    private val dir = File(context.filesDir, "epl")

    /** Скачивания идут по одному, так что один документ не качается дважды. */
    private val mutex = Mutex()

    /** Файл ревизии [revision] путевого листа [waybillId], если он уже скачан. */
    fun cached(waybillId: String, revision: String?): File? =
        fileFor(waybillId, revision).takeIf { it.isFile && it.length() > 0 }

    /** Отдаёт документ из кэша или скачивает его; [onProgress] — доля 0..1. */
    suspend fun obtain(waybillId: String, revision: String?, onProgress: (Float) -> Unit): Result<File> =
        withContext(Dispatchers.IO) {
            try {
                mutex.withLock {
                    cached(waybillId, revision)?.let { return@withLock Result.success(it) }
                    Result.success(download(waybillId, revision, onProgress))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                Result.failure(NetworkException(e))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /** Размер всех скачанных документов, байт. */
    suspend fun cacheBytes(): Long = withContext(Dispatchers.IO) { files().sumOf { it.length() } }

    /** Сколько освободит [clearExcept] с тем же [activeWaybillId], байт. */
    suspend fun clearableBytes(activeWaybillId: String?): Long = withContext(Dispatchers.IO) {
        files().filterNot { activeWaybillId != null && it.belongsTo(activeWaybillId) }.sumOf { it.length() }
    }

    /** Удаляет скачанные документы, кроме документа действующего путевого листа [activeWaybillId]. */
    suspend fun clearExcept(activeWaybillId: String?) = withContext(Dispatchers.IO) {
        mutex.withLock {
            files().filterNot { activeWaybillId != null && it.belongsTo(activeWaybillId) }.forEach { it.delete() }
        }
    }

    /** Удаляет все скачанные документы. */
    suspend fun clearCache() = clearExcept(null)

    private suspend fun download(waybillId: String, revision: String?, onProgress: (Float) -> Unit): File {
        val response = api.downloadEpl(waybillId)
        if (!response.isSuccessful) {
            response.errorBody()?.close()
            throw EplDownloadException(response.code())
        }
        val body = response.body() ?: throw EplDownloadException(response.code())
        dir.mkdirs()
        val target = fileFor(waybillId, revision)
        val tmp = File(dir, target.name + ".part")
        body.use {
            val total = it.contentLength()
            var done = 0L
            onProgress(0f)
            it.byteStream().use { input ->
                tmp.outputStream().use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        if (total > 0) onProgress((done.toFloat() / total).coerceIn(0f, 1f))
                    }
                }
            }
        }
        if (tmp.length() == 0L) {
            tmp.delete()
            throw IOException("empty document")
        }
        // Older revisions of the same waybill are dropped once the new one is complete.
        files().filter { it.belongsTo(waybillId) && it != target && it != tmp }.forEach { it.delete() }
        if (!tmp.renameTo(target)) {
            tmp.copyTo(target, overwrite = true)
            tmp.delete()
        }
        onProgress(1f)
        return target
    }

    private fun files(): List<File> = dir.listFiles()?.filter { it.isFile }.orEmpty()

    private fun File.belongsTo(waybillId: String) = name.startsWith(safe(waybillId) + SEPARATOR)

    private fun fileFor(waybillId: String, revision: String?) =
        File(dir, safe(waybillId) + SEPARATOR + safe(revision ?: NO_REVISION) + ".pdf")

    /** Only [A-Za-z0-9_-] stay in file names, so an id cannot leave the folder. */
    private fun safe(part: String) = part.replace(Regex("[^A-Za-z0-9_-]"), "_")

    private companion object {
        const val SEPARATOR = "@"
        const val NO_REVISION = "current"
        const val BUFFER_SIZE = 64 * 1024
    }
}
