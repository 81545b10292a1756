package ru.torreza.blackgroup.greeenway.ui.procedure.med

import androidx.compose.ui.unit.dp

private const val ACTION_LOCK_MS = 5000L
private const val EXAM_START_LEAD_MS = 3000L
/**
 * 300000 ms is five minutes.
 */
private const val MAX_EXAM_DURATION_MS = 300000L
/**
 * 280 × 1024 × 1024 bytes, which is 280 MiB.
 */
private const val MAX_VIDEO_BYTES = 293601280L
private const val STAGE_STAGGER_MS = 70L
private const val STAGE_EXIT_MS = 120
private const val CHECK_HOLD_MS = 250L
private const val EXAM_STEPS = 4
private val StageRise = 14.dp

/**
 * Only these three stages have entries, so looking up any other MedStage in this map returns null.
 */
private val captureStages = mapOf(
    MedStage.ALCOTESTER to CaptureStage(
        "Алкотестер 🧪",
        "Выполните проверку на алкотестере и покажите прибор в камеру так, чтобы было видно показания!\nСделайте снимок показаний, чтобы продолжить.",
        "alcotester",
    ),
    MedStage.TONOMETER to CaptureStage(
        "Тонометр ⏲️",
        "Воспользуйтесь тонометром и покажите прибор в камеру так, чтобы было видно все показания!",
        "tonometer",
    ),
    MedStage.THERMOMETER to CaptureStage(
        "Температура ♨️",
        "Сделайте замер температуры и покажите прибор в камеру так, чтобы было видно показания!",
        "thermometer",
    ),
)

private const val STAGE_ENTER_MS = 320
