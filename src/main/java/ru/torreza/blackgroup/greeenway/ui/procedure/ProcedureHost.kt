package ru.torreza.blackgroup.greeenway.ui.procedure

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import java.io.File
import ru.torreza.blackgroup.greeenway.data.remote.dto.MileagePolicyDto
import ru.torreza.blackgroup.greeenway.ui.procedure.med.MedExamScreen
import ru.torreza.blackgroup.greeenway.ui.procedure.tech.TechExamScreen

/** Что проходит водитель: оба осмотра (ДМО, затем ДТО) или один из них. */
enum class ProcedureMode { FULL, MED_ONLY, TECH_ONLY }

/** Итог медосмотра: видео без звука, сырой PCM микрофона, снимки приборов по виду, жалобы текстом. */
data class MedExamResult(
    val video: File,
    val audioPcm: File?,
    val sampleRate: Int,
    val photos: Map<String, File>,
    val complaints: String?,
)

/** Итог фотоконтроля: снимки по ракурсу и пробег по одометру. */
data class TechExamResult(val photos: Map<String, Uri>, val mileage: Int)

/**
 * Проводит процедуру в режиме [mode]. Закрытие и «время вышло» завершают осмотр через его
 * onExit, «Пройти заново» начинает медосмотр с чистого экрана.
 */
@Composable
fun ProcedureHost(
    onSubmitMedReview: suspend (MedExamResult, (Float) -> Unit) -> Result<Unit>,
    onSubmitTechReview: suspend (TechExamResult, (Float) -> Unit) -> Result<Unit>,
    onTechExit: () -> Unit,
    onMedExit: () -> Unit,
    mode: ProcedureMode,
    mileagePolicy: MileagePolicyDto?,
) {
    var medDone by rememberSaveable { mutableStateOf(mode == ProcedureMode.TECH_ONLY) }
    var medAttempt by rememberSaveable { mutableIntStateOf(0) }
    if (!medDone) {
        key(medAttempt) {
            MedExamScreen(
                onSubmit = onSubmitMedReview,
                onClose = onMedExit,
                onDone = { if (mode == ProcedureMode.FULL) medDone = true else onMedExit() },
                onAbort = onMedExit,
                onRestart = { medAttempt++ },
            )
        }
    } else {
        TechExamScreen(mileagePolicy, onSubmitTechReview, onClose = onTechExit, onDone = onTechExit)
    }
}
