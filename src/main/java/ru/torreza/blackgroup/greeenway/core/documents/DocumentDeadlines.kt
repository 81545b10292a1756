/*
 * Builds the list of document expiry deadlines for a profile response and turns each into Russian
 * labels and notification texts. allDeadlines gathers the active vehicle's documents through
 * vehicleDeadlines and then adds the driver licence. stageLabel and deadlineMessage both branch on
 * the stage a deadline reports for a given day and set of thresholds. moscowToday supplies that
 * day.
 */
package ru.torreza.blackgroup.greeenway.core.documents

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.VehicleDto

val MOSCOW: ZoneId = ZoneId.of("Europe/Moscow")

/**
 * Uses the Moscow zone rather than the device zone, so every caller gets the same calendar day.
 */
fun moscowToday(): LocalDate = LocalDate.now(MOSCOW)

private val DayFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

// Parses the leading ISO date (yyyy-MM-dd) of a date or date-time string; null if absent or invalid.
fun parseDocumentDate(raw: String?): LocalDate? {
    // Only the first ten characters are parsed, so a date-time string keeps just its date part;
    // shorter or unparsable input gives null instead of throwing.
    if (raw == null || raw.length < 10) return null
    return runCatching { LocalDate.parse(raw.substring(0, 10)) }.getOrNull()
}

fun formatDocumentDate(date: LocalDate): String = date.format(DayFormatter)

/**
 * A null or blank product type counts as taxi, so such vehicles get both the OSGOP and the FGIS
 * permit entries.
 */
private fun VehicleDto.productTypeOrTaxi(): String = productType?.takeIf { it.isNotBlank() } ?: "taxi"

fun VehicleDto.osgopApplies(): Boolean = productTypeOrTaxi() in setOf("taxi", "bus")

fun VehicleDto.isTaxi(): Boolean = productTypeOrTaxi() == "taxi"

/**
 * Entries are added even when their number or date is null; a missing date later shows as "not
 * specified" or produces no message.
 */
fun vehicleDeadlines(vehicle: VehicleDto): List<DocumentDeadline> = buildList {
    add(DocumentDeadline(DocumentKind.OSAGO, vehicle.osagoNumber, parseDocumentDate(vehicle.osagoExpiryDate)))
    if (vehicle.osgopApplies()) {
        add(DocumentDeadline(DocumentKind.OSGOP, vehicle.osgopNumber, parseDocumentDate(vehicle.osgopExpiryDate)))
    }
    add(DocumentDeadline(DocumentKind.DIAGNOSTIC_CARD, vehicle.diagnosticCardNumber, parseDocumentDate(vehicle.diagnosticCardExpiryDate)))
    // The permit entry needs both a carrier and a taxi product type.
    vehicle.carrier
        ?.takeIf { vehicle.isTaxi() }
        ?.let { carrier ->
            add(DocumentDeadline(DocumentKind.FGIS_PERMIT, carrier.permitNumber, parseDocumentDate(carrier.permitValidUntil)))
        }
}

fun allDeadlines(me: MeResponse): List<DocumentDeadline> = buildList {
    me.activeVehicle?.let { addAll(vehicleDeadlines(it)) }
    // Series and number are joined with a space; if only one exists it stands alone, and if both
    // are null the empty result becomes null.
    val licenseNumber = listOfNotNull(me.driver.licenseSeries, me.driver.licenseNumber)
        .joinToString(" ")
        .takeIf { it.isNotBlank() }
    add(
        DocumentDeadline(
            DocumentKind.DRIVER_LICENSE,
            licenseNumber,
            parseDocumentDate(me.driver.licenseExpiryDate),
        ),
    )
}

/**
 * The 11–14 check comes first, so 12 gives "12 дней" while 21 gives "21 день" and 3 gives "3 дня".
 */
fun pluralDaysRu(n: Long): String {
    val d = n % 10
    val h = n % 100
    val word = when {
        h in 11..14 -> "дней"
        d == 1L -> "день"
        d in 2..4 -> "дня"
        else -> "дней"
    }
    return "$n $word"
}

fun stageLabel(deadline: DocumentDeadline, today: LocalDate, thresholds: DeadlineThresholds): String {
    val expiry = deadline.expiry ?: return "Срок не указан"
    // The zero fallback only shows up in the URGENT and WARNING texts.
    val left = deadline.daysLeft(today) ?: 0L
    return when (deadline.stage(today, thresholds)) {
        DeadlineStage.EXPIRED -> "Срок истёк ${formatDocumentDate(expiry)}"
        DeadlineStage.LAST_DAY -> "Сегодня последний день"
        DeadlineStage.DAY_1 -> "Истекает завтра"
        DeadlineStage.URGENT, DeadlineStage.WARNING -> "Осталось ${pluralDaysRu(left)}"
        else -> "До ${formatDocumentDate(expiry)}"
    }
}

private fun advice(kind: DocumentKind): String = when (kind) {
    DocumentKind.DRIVER_LICENSE -> "Обновите данные удостоверения в профиле."
    else -> "Продлите документ и сообщите новые данные менеджеру парка."
}

/**
 * Returns null when there is no expiry, when daysLeft gives null, or when the stage is OK or
 * UNKNOWN.
 */
fun deadlineMessage(deadline: DocumentDeadline, today: LocalDate, thresholds: DeadlineThresholds): DeadlineMessage? {
    val expiry = deadline.expiry ?: return null
    val kind = deadline.kind
    val date = formatDocumentDate(expiry)
    val left = deadline.daysLeft(today) ?: return null
    return when (deadline.stage(today, thresholds)) {
        DeadlineStage.EXPIRED -> DeadlineMessage(
            "Истёк срок: ${kind.short}",
            "${kind.title}: срок действия истёк $date. ${advice(kind)}",
        )
        DeadlineStage.LAST_DAY -> DeadlineMessage(
            "${kind.short}: сегодня последний день",
            "${kind.title} действует до конца сегодняшнего дня. ${advice(kind)}",
        )
        DeadlineStage.DAY_1 -> DeadlineMessage(
            "${kind.short}: истекает завтра",
            "${kind.title} действует до $date включительно. ${advice(kind)}",
        )
        DeadlineStage.URGENT -> DeadlineMessage(
            "${kind.short}: осталось ${pluralDaysRu(left)}",
            "${kind.title} действует до $date. ${advice(kind)}",
        )
        DeadlineStage.WARNING -> DeadlineMessage(
            "Скоро истекает: ${kind.short}",
            "${kind.title} действует до $date, осталось ${pluralDaysRu(left)}. ${advice(kind)}",
        )
        DeadlineStage.OK, DeadlineStage.UNKNOWN -> null
    }
}
