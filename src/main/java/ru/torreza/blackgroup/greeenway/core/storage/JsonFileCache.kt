/*
 * Keeps one serialized value in one file behind suspend read, write and delete. Each call runs on
 * the IO dispatcher while holding this instance's mutex, so calls on the same cache never overlap.
 */
package ru.torreza.blackgroup.greeenway.core.storage

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Одно значение в JSON-файле. Запись атомарна (временный файл + rename); нечитаемый файл
 * читается как отсутствие значения.
 */
internal class JsonFileCache<T>(
    private val file: File,
    private val serializer: KSerializer<T>,
    private val json: Json,
) {
    private val mutex = Mutex()

    suspend fun write(value: T) = io {
        file.parentFile?.mkdirs()
        // The temp file sits next to the target so the rename stays within one directory; if
        // rename fails, the content is copied over the target and the temp file is removed.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(json.encodeToString(serializer, value))
        if (!tmp.renameTo(file)) {
            tmp.copyTo(file, overwrite = true)
            tmp.delete()
        }
    }

    suspend fun read(): T? = io {
        if (!file.exists()) return@io null
        // A missing file and any decode failure both give null, so callers cannot tell a corrupt
        // file from an absent one.
        runCatching { json.decodeFromString(serializer, file.readText()) }.getOrNull()
    }

    suspend fun delete() = io { file.delete(); Unit }

    private suspend fun <R> io(block: () -> R): R = withContext(Dispatchers.IO) { mutex.withLock { block() } }
}
