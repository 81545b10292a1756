package ru.torreza.blackgroup.greeenway.ui.main.waybill

import ru.torreza.blackgroup.greeenway.data.remote.ApiException

/**
 * Default point radius, in metres.
 */
private const val DEFAULT_POINT_RADIUS_M = 200.0

/** Статусы, при которых формирование ПЛ заблокировано. */
private val FORMATION_BLOCK_STATUSES = setOf(
    "epl-formation-disabled",   // выписка ПЛ отключена
    "branch-unavailable",       // филиал недоступен
    "branch-disabled",          // филиал отключён
)

/**
 * Statuses for exhausted subscription limits.
 */
private val SUBSCRIPTION_LIMIT_STATUSES = setOf(
    "med-limit-reached",        // медицинские осмотры закончились
    "tech-limit-reached",       // техосмотры закончились
)

private val SERVICE_UNAVAILABLE_STATUSES = setOf(
    "medcenter-unavailable",    // медцентр недоступен
    "issuing-paused",           // выдача приостановлена
)

private val PROFILE_STATUSES = setOf(
    "waybill-profile-incomplete",   // профиль для ПЛ не заполнен
    "vehicle-disabled",
    "carrier-disabled",
    "prto-window-required",         // требуется окно ПРТО
)

/** HTTP-коды отказа в выдаче ПЛ. */
private val REFUSAL_CODES = setOf(403, 409, 422)

/** Возврат ПЛ уже подан или не требуется. */
private val RETURN_CLOSED_STATUSES = setOf(
    "return-already-submitted",
    "return-not-required",
)

/** Статусы, связанные с рейсовыми параметрами. */
private val TRIP_STATUSES = setOf(
    "trip-params-required",     // требуются рейсовые параметры
    "trip-params-invalid",      // рейсовые параметры некорректны
    "trailer-busy",             // прицеп занят
)

/** Текст экрана отказа: заголовок и причина. */
private fun ApiException.refusalTexts(): Pair<String, String> {
    // Kept in a local so the null check lets it pass to Pair as a non-null String.
    val text = description
    // With a description, the user message becomes the title and the description the reason;
    // without one, a fixed title is used and the user message is the reason.
    return if (text != null) Pair(userMessage, text)
    else Pair("Путевой лист не выдан", userMessage)
}
