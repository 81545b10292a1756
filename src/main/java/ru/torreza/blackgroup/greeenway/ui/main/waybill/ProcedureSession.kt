package ru.torreza.blackgroup.greeenway.ui.main.waybill

import ru.torreza.blackgroup.greeenway.ui.procedure.ProcedureMode

/**
 * A health attempt started from the dashboard: the exam and photo-control ids and the
 * procedure mode to run.
 */
data class ProcedureSession(
    val medExamId: String?,
    val photoControlId: String?,
    val mode: ProcedureMode,
    val waybillId: String? = null,
)
