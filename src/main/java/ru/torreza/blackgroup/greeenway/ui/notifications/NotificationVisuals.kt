/*
 * Maps a notification type string to an icon, a severity and an accent color, and turns a creation
 * timestamp into short relative text. Types are matched by exact name, then by prefix, then by
 * suffix, so branch order decides the result. notificationAccent takes its color from
 * notificationSeverity, so changing a severity rule also recolors that type. Document-expiry
 * banner types are built and parsed around one shared prefix.
 */
package ru.torreza.blackgroup.greeenway.ui.notifications

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.rounded.Autorenew
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.CreditCardOff
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.EventBusy
import androidx.compose.material.icons.rounded.FactCheck
import androidx.compose.material.icons.rounded.MedicalServices
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import ru.torreza.blackgroup.greeenway.core.notifications.BannerSeverity

/** Префикс типа баннера срока документов — тип: `document_expiring_<раздел>`. */
const val DOCUMENT_BANNER_PREFIX = "document_expiring_"

/**
 * Inverse of documentBannerSection: section "passport" gives "document_expiring_passport", which
 * maps back to "passport".
 */
fun documentBannerType(section: String) = DOCUMENT_BANNER_PREFIX + section

/** Раздел документов по типу баннера; null, если это не баннер документов. */
fun documentBannerSection(type: String): String? =
    if (type.startsWith(DOCUMENT_BANNER_PREFIX)) type.removePrefix(DOCUMENT_BANNER_PREFIX) else null

/**
 * Fixed color for WARNING accents; error and info use theme colors instead.
 */
private val ReviewAmber = Color(0xFFFFA000)

/** Иконка типа уведомления. */
fun notificationIcon(type: String): ImageVector = when {
    // Branches run top to bottom and the first match wins, so "med_exam_rejected" gets
    // MedicalServices from its prefix, not ErrorOutline from the _rejected suffix.
    type == "waybill_formed" -> Icons.Rounded.Description
    type == "waybill_expired" -> Icons.Rounded.Schedule
    type == "waybill_exams_failed" -> Icons.Rounded.ErrorOutline
    type == "subscription_renewed" -> Icons.Rounded.Autorenew
    type == "subscription_renew_failed" -> Icons.Rounded.CreditCardOff
    type.startsWith(DOCUMENT_BANNER_PREFIX) -> Icons.Rounded.EventBusy
    type.startsWith("support") -> Icons.AutoMirrored.Rounded.Chat
    type.startsWith("med_exam_") -> Icons.Rounded.MedicalServices
    type.startsWith("tech_exam_") -> Icons.Rounded.PhotoCamera
    type.startsWith("verification_") -> Icons.Rounded.FactCheck
    // These suffixes are reached only by types that no prefix above matched.
    type.endsWith("_approved") -> Icons.Rounded.CheckCircle
    type.endsWith("_rejected") -> Icons.Rounded.ErrorOutline
    else -> Icons.Rounded.Notifications
}

/** Тяжесть типа уведомления. */
fun notificationSeverity(type: String): BannerSeverity = when {
    // The suffix is checked first, so any "*_rejected" type is ERROR whatever its prefix.
    type.endsWith("_rejected") || type == "waybill_exams_failed" -> BannerSeverity.ERROR
    type == "waybill_expired" || type == "med_exam_expired" -> BannerSeverity.WARNING
    type == "subscription_renew_failed" -> BannerSeverity.WARNING
    type.startsWith(DOCUMENT_BANNER_PREFIX) -> BannerSeverity.WARNING
    else -> BannerSeverity.INFO
}

/** Акцент (цвет иконки/полосы) по типу уведомления. */
@Composable
fun notificationAccent(type: String): Color = when (notificationSeverity(type)) {
    BannerSeverity.ERROR -> MaterialTheme.colorScheme.error
    BannerSeverity.WARNING -> ReviewAmber
    BannerSeverity.INFO -> MaterialTheme.colorScheme.primary
}

private val DayFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/** Человекочитаемое время создания уведомления. */
fun formatTimeAgo(iso: String): String = runCatching {
    // Instant.parse accepts only an ISO-8601 instant such as one ending in Z; any other string
    // throws, and runCatching turns that into an empty result.
    val instant = Instant.parse(iso)
    // Minutes are truncated, and a timestamp in the future gives a negative count that falls into
    // "только что".
    val minutes = Duration.between(instant, Instant.now()).toMinutes()
    when {
        minutes < 1 -> "только что"
        minutes < 60 -> "$minutes мин назад"
        // 150 minutes gives 150 / 60 = 2, so "2 ч назад"; from 1440 minutes on, the date is shown
        // in the device time zone.
        minutes < 24 * 60 -> "${minutes / 60} ч назад"
        else -> instant.atZone(ZoneId.systemDefault()).format(DayFormatter)
    }
}.getOrDefault("")
