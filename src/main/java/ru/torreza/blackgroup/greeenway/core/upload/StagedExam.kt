package ru.torreza.blackgroup.greeenway.core.upload

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Вид осмотра; имя уходит в поле `type` payload. */
enum class ExamType { MED, PHOTO_CONTROL }

/** Фото в staging-папке: код фото (имя части multipart) и имя файла. */
@Serializable
data class StagedPhoto(
    val code: String,
    val fileName: String,
)

/**
 * Метаданные подготовленного к загрузке осмотра; лежат в staging-папке рядом с файлами.
 * Имена файлов — относительно этой папки.
 */
@Serializable
data class StagedExamMeta(
    val type: ExamType,
    val requestId: String,
    val complaints: String? = null,
    val rawVideo: String? = null,
    val rawAudio: String? = null,
    val sampleRate: Int? = null,
    val video: String? = null,
    val photoControlMileage: Int? = null,
    val photos: List<StagedPhoto>,
    val sourceKey: String? = null,
)

private const val META_FILE = "meta.json"

private val metaJson = Json { ignoreUnknownKeys = true }

/** Метаданные из staging-папки; null, если их нет или они не читаются. */
fun File.readExamMetaOrNull(): StagedExamMeta? {
    val file = File(this, META_FILE)
    if (!file.isFile) return null
    return runCatching { metaJson.decodeFromString(StagedExamMeta.serializer(), file.readText()) }.getOrNull()
}

/** Записывает метаданные в staging-папку атомарно (временный файл + rename). */
fun File.writeExamMeta(meta: StagedExamMeta) {
    mkdirs()
    val tmp = File(this, "$META_FILE.tmp")
    tmp.writeText(metaJson.encodeToString(StagedExamMeta.serializer(), meta))
    val file = File(this, META_FILE)
    if (!tmp.renameTo(file)) {
        tmp.copyTo(file, overwrite = true)
        tmp.delete()
    }
}
