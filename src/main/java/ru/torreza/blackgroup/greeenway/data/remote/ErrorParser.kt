/*
 * Turns the error body of a failed Retrofit response into an ApiException. parse reads the HTTP
 * code and body text and parses the body as JSON. When the body is an object, it pulls out a
 * message and many optional detail fields through the primitiveString and primitiveInt helpers,
 * which give null for missing or wrongly shaped values. A missing message is replaced by
 * defaultMessage. The shared Json instance also decodes the nested pendingReturn object.
 */
package ru.torreza.blackgroup.greeenway.data.remote

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import retrofit2.Response
import ru.torreza.blackgroup.greeenway.data.remote.dto.PendingReturnDto

/**
 * Парсит тело любого не-2xx ответа в единый [ApiException]. Пустое тело или обрыв
 * парсинга → fallback строкой по HTTP-коду. Никогда не бросает, никогда не падает
 * на неожиданном теле.
 */
object ErrorParser {
    /**
     * ignoreUnknownKeys lets PendingReturnDto decode when the server sends extra fields, and
     * isLenient accepts loosely formatted JSON.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun parse(response: Response<*>): ApiException {
        val http = response.code()
        // Reading the error body can throw, and runCatching turns that into null so the fallback
        // path is taken.
        val body = runCatching { response.errorBody()?.string() }.getOrNull()
        if (body.isNullOrBlank()) return fallback(http)
        return try {
            val el = json.parseToJsonElement(body)
            // A top-level array or primitive has no named fields, so only objects are mined.
            if (el !is JsonObject) return fallback(http)
            val status = el["status"]?.primitiveString()
            val rawMsg = extractMessage(el)
            // "missing" fills missingKeys when it is an array and missingAmount when it is a
            // primitive, so at most one of them is set. oneTimePrice prefers oneTime.price and
            // otherwise copies the top-level price. A pendingReturn that fails to decode becomes
            // null instead of aborting the whole result.
            ApiException(
                code = http,
                userMessage = rawMsg ?: defaultMessage(http, status),
                status = status,
                isDefaultMessage = rawMsg == null,
                until = el["until"]?.primitiveString(),
                retryAfter = el["retryAfter"]?.primitiveInt(),
                description = el["description"]?.primitiveString(),
                resetAt = el["resetAt"]?.primitiveString(),
                price = el["price"]?.primitiveString(),
                shortBy = el["shortBy"]?.primitiveString(),
                field = el["field"]?.primitiveString(),
                target = el["target"]?.primitiveString(),
                missingKeys = (el["missing"] as? JsonArray)?.mapNotNull { it.primitiveString() } ?: emptyList(),
                missingAmount = el["missing"]?.primitiveString(),
                current = el["current"]?.primitiveString(),
                activeUntil = el["activeUntil"]?.primitiveString(),
                oneTimePrice = (el["oneTime"] as? JsonObject)?.get("price")?.primitiveString()
                    ?: el["price"]?.primitiveString(),
                pendingReturn = (el["pendingReturn"] as? JsonObject)?.let { e ->
                    runCatching { json.decodeFromJsonElement(PendingReturnDto.serializer(), e) }.getOrNull()
                },
                allowedAt = el["allowedAt"]?.primitiveString(),
                minHours = el["minHours"]?.primitiveInt(),
                maxHours = el["maxHours"]?.primitiveInt(),
            )
        } catch (e: Throwable) {
            // Catching Throwable covers malformed JSON from parseToJsonElement.
            fallback(http)
        }
    }

    private fun fallback(http: Int) = ApiException(
        code = http,
        userMessage = defaultMessage(http, null),
        isDefaultMessage = true,
    )

    private fun extractMessage(el: JsonObject): String? {
        val m = el["message"] ?: return null
        // ["a", 1, {}] becomes "a\n1" because non-primitive entries are dropped. An array with no
        // text, or a JSON null, yields null, so the default message is used.
        return when (m) {
            is JsonArray -> m.mapNotNull { it.primitiveString() }.joinToString("\n").ifBlank { null }
            is JsonPrimitive -> m.contentOrNull
            else -> null
        }
    }

    private fun JsonElement.primitiveString(): String? = (this as? JsonPrimitive)?.contentOrNull

    /**
     * intOrNull reads the content, so "30" quoted gives 30, while 1.5 or "abc" give null.
     */
    private fun JsonElement.primitiveInt(): Int? = (this as? JsonPrimitive)?.intOrNull

    private fun defaultMessage(http: Int, status: String?): String {
        // The status check runs before the code check, so this text wins for any HTTP code,
        // including 503. The fallback path passes no status and never reaches it.
        if (status == ApiException.STATUS_API_DISABLED) return "Сервис временно отключён администратором. Попробуйте позже."
        return when (http) {
            400 -> "Некорректные данные запроса."
            401 -> "Сессия истекла. Войдите снова."
            403 -> "Учётная запись заблокирована."
            404 -> "Данные не найдены."
            409 -> "Действие уже выполнено или недоступно сейчас."
            422 -> "Данные не прошли проверку."
            423 -> "Вход временно заблокирован."
            429 -> "Слишком много попыток. Попробуйте позже."
            503 -> "Сервис временно недоступен. Попробуйте позже."
            in 500..599 -> "Ошибка сервера. Попробуйте позже."
            else -> "Что-то пошло не так (код $http)."
        }
    }
}
