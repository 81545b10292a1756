package ru.torreza.blackgroup.greeenway.data.remote

import ru.torreza.blackgroup.greeenway.data.remote.dto.PendingReturnDto

/**
 * Исключение с нормализованным сообщением, пригодным для показа пользователю.
 * Содержит поля из тела ошибки для управления UI.
 */
class ApiException(
    val code: Int,
    val userMessage: String,
    val until: String? = null,
    val retryAfter: Int? = null,
    /** Специальный код операции (например mobile-api-disabled). */
    val status: String? = null,
    /** true, если userMessage — дефолтный (тела с сообщением не было). */
    val isDefaultMessage: Boolean = false,
    val description: String? = null,
    val resetAt: String? = null,
    val price: String? = null,
    val shortBy: String? = null,
    val field: String? = null,
    /** Поле/слот из тела ошибки (`target`), если пришёл. */
    val target: String? = null,
    /** Список отсутствующих ключей. */
    val missingKeys: List<String> = emptyList(),
    /** Недостающая сумма (`missingAmount`). */
    val missingAmount: String? = null,
    /** Разовая цена (`oneTimePrice`). */
    val oneTimePrice: String? = null,
    /** Дата, до которой что-либо активно (`activeUntil`). */
    val activeUntil: String? = null,
    /** Ожидающий возврат, если пришёл. */
    val pendingReturn: PendingReturnDto? = null,
    /** Текущее значение (`current`). */
    val current: String? = null,
    /** Момент, когда действие снова станет доступным, если пришёл. */
    val allowedAt: String? = null,
    /** Нижняя граница выбора периода (h). */
    val minHours: Int? = null,
    /** Верхняя граница выбора периода (h). */
    val maxHours: Int? = null,
) : Exception(userMessage) {
    /**
     * isApiDisabled is an exact, case-sensitive match on status against STATUS_API_DISABLED, so a
     * null status or any other value gives false. The Exception message is always userMessage,
     * whatever the other fields hold.
     */
    companion object {
        /** Статус выключенного мобильного API. */
        const val STATUS_API_DISABLED = "mobile-api-disabled"

        /** Статус гонки сессий. */
        const val STATUS_SESSION_RACE = "session-race"
    }

    /** true — мобильный API выключен. */
    val isApiDisabled: Boolean get() = status == STATUS_API_DISABLED
}
