package ru.torreza.blackgroup.greeenway.core.prto

import java.time.Instant
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import ru.torreza.blackgroup.greeenway.core.documents.MOSCOW
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoLimitsDto

/**
 * Логика окна ПРТО: только чистые функции.
 */

/** Разбор часов и минут в минуты от полуночи (0..1439); null при мусоре или значении вне диапазона. */
fun parseHm(raw: String?): Int? {
    val parts = raw?.split(':') ?: return null
    if (parts.size != 2) return null
    val h = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    if (h !in 0..23 || m !in 0..59) return null
    return h * 60 + m
}

/** Минуты от полуночи ((минуты) mod 1440) → строка часов и минут. */
fun formatHm(minutes: Int): String {
    val m = ((minutes % 1440) + 1440) % 1440
    return "%02d:%02d".format(m / 60, m % 60)
}

/** Длительность окна [start, end] (минуты) по кругу суток; при start == end — 0. */
fun windowDurationMinutes(start: Int, end: Int): Int = ((end - start) % 1440 + 1440) % 1440

/** Длина окна в пределах лимитов (пересечение полуночи разрешено). */
fun windowLengthValid(start: Int, end: Int, limits: PrtoLimitsDto): Boolean {
    val duration = windowDurationMinutes(start, end)
    return duration > 0 && duration in (limits.minHours * 60)..(limits.maxHours * 60)
}

/** Минимальный запас (мин) от текущего момента до старта окна. */
private const val CHANGE_LEAD_MINUTES = 60L

/**
 * Стартовая точка окна: сегодняшний экземпляр [startMinutes], а если до него меньше
 * [CHANGE_LEAD_MINUTES] минут — завтрашний.
 */
fun previewWindowStart(
    startMinutes: Int,
    now: ZonedDateTime = ZonedDateTime.now(MOSCOW),
): ZonedDateTime {
    val nowMoscow = now.withZoneSameInstant(MOSCOW).truncatedTo(ChronoUnit.MINUTES)
    val todayAtStart = nowMoscow.toLocalDate().atStartOfDay(MOSCOW)
        .plusMinutes(startMinutes.toLong())
    return if (ChronoUnit.MINUTES.between(nowMoscow, todayAtStart) < CHANGE_LEAD_MINUTES)
        todayAtStart.plusDays(1)
    else todayAtStart
}

private val DAY_MONTH_FORMATTER = DateTimeFormatter.ofPattern("", Locale.forLanguageTag(""))

/** Русская форма множественного числа для 1, 2–4, 5+ с исключением 11–14. */
fun pluralRu(n: Int, one: String, few: String, many: String): String {
    val mod100 = n % 100
    val mod10 = n % 10
    return when {
        mod100 in 11..14 -> many
        mod10 == 1 -> one
        mod10 in 2..4 -> few
        else -> many
    }
}

fun durationLabel(minutes: Int): String {
    val h = minutes / 60
    val m = minutes % 60
    if (m == 0) return "$h ${pluralRu(h, "", "", "")}"
    if (h == 0) return "$m"
    return "$h$m"
}

fun windowLabel(start: String, end: String): String = "$start$end"

/** Пересекает ли окно полночь. */
fun crossesMidnight(start: Int, end: Int): Boolean = end < start

/**
 * Стартовая точка палитры адреса: текущий момент по МСК плюс 60 минут.
 */
fun previewAddressStart(now: ZonedDateTime = ZonedDateTime.now(MOSCOW)): ZonedDateTime {
    val nowMoscow = now.withZoneSameInstant(MOSCOW)
    return nowMoscow.plusMinutes(60L)
}

/** Подпись момента по МСК: день (сегодня, завтра или дата) и время. */
fun describeMoment(moment: ZonedDateTime, today: LocalDate = LocalDate.now(MOSCOW)): String {
    val m = moment.withZoneSameInstant(MOSCOW)
    val hhmm = "%02d:%02d".format(m.hour, m.minute)
    val day = m.toLocalDate()
    val dayWord = when (day) {
        today -> ""
        today.plusDays(1) -> ""
        else -> m.format(DAY_MONTH_FORMATTER)
    }
    return "$dayWord$hhmm"
}

/** Та же подпись для ISO-8601 момента (Instant); null, если строка отсутствует или не разбирается. */
fun describeIsoMoment(iso: String?, today: LocalDate = LocalDate.now(MOSCOW)): String? =
    iso?.let { runCatching { Instant.parse(it) }.getOrNull() }
        ?.let { describeMoment(it.atZone(MOSCOW), today) }

/** Момент ISO уже наступил; null или неразбираемая строка тоже считаются прошедшими. */
fun isoPassed(iso: String?, now: Instant = Instant.now()): Boolean =
    iso?.let { runCatching { Instant.parse(it) }.getOrNull() }?.let { !it.isAfter(now) } != false
