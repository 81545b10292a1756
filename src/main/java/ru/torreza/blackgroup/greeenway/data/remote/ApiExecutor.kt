package ru.torreza.blackgroup.greeenway.data.remote

import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Response
import ru.torreza.blackgroup.greeenway.core.logging.AppLog

/**
 * Исполнитель API-вызовов: извлечение тела с нормализацией ошибок.
 */
@Singleton
class ApiExecutor @Inject constructor() {

    /** Выполняет вызов, возвращает тело или бросает нормализованную [ApiException]. */
    suspend fun <T> requireBody(call: suspend () -> Response<T>): T {
        val response = execute(call)
        // Non-2xx responses are parsed from the error side before any body read, so a failed call
        // never reaches the empty-body check.
        if (!response.isSuccessful) throw ErrorParser.parse(response).also(::logApiError)
        // A successful status with a null body, such as 204, still fails here but keeps the real
        // HTTP code.
        return response.body()
            ?: throw ApiException(response.code(), "Пустой ответ сервера.")
    }

    /** Для вызовов без тела; проверяет успешность статуса. */
    suspend fun requireSuccess(call: suspend () -> Response<Unit>) {
        val response = execute(call)
        if (!response.isSuccessful) throw ErrorParser.parse(response).also(::logApiError)
    }

    /**
     * Выполняет [call] и переводит низкоуровневые IO-ошибки в [NetworkException];
     * [ApiException] и отмену пробрасывает как есть; любые прочие ошибки (например, тело не парсится под [T]) —
     * в [ApiException] с кодом [RESPONSE_PARSE_ERROR_CODE] и сообщением «Некорректный ответ сервера.».
     */
    suspend fun <T> execute(call: suspend () -> Response<T>): Response<T> = try {
        call()
    } catch (e: ApiException) {
        // Rethrown unchanged so an already normalized error keeps its code instead of becoming
        // code 0 below.
        throw e
    } catch (e: CancellationException) {
        // Must come before the Throwable catch, or coroutine cancellation would surface as a parse
        // error.
        throw e
    } catch (e: IOException) {
        throw NetworkException(e)
    } catch (e: Throwable) {
        // Логируем только имя класса (а не .message): сообщение сериализатора может содержать фрагменты тела ответа.
        AppLog.error("некорректный ответ сервера: ${e.javaClass.simpleName}", e)
        // Code 0 is not an HTTP status, so callers can tell parse failures from server errors.
        throw ApiException(RESPONSE_PARSE_ERROR_CODE, "Некорректный ответ сервера.")
    }

    // Краткий след API-ошибки: код, статус и сообщение, без тела ответа.
    private fun logApiError(e: ApiException) {
        AppLog.warn("NET", "ошибка API ${e.code}${e.status?.let { " · $it" } ?: ""}: ${e.userMessage}")
    }

    companion object {
        /** Код нормализованной ошибки разбора ответа. */
        const val RESPONSE_PARSE_ERROR_CODE = 0
    }
}
