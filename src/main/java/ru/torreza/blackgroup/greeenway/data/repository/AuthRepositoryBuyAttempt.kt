package ru.torreza.blackgroup.greeenway.data.repository

import retrofit2.Response
import ru.torreza.blackgroup.greeenway.data.remote.dto.WaybillDto

/**
 * tech picks buyTechAttempt, otherwise buyMedAttempt; both take the same waybillId.
 */
private suspend fun AuthRepository.buyAttemptCall(tech: Boolean, waybillId: String): Response<WaybillDto> =
    if (tech) api.buyTechAttempt(waybillId) else api.buyMedAttempt(waybillId)
