package ru.torreza.blackgroup.greeenway.data.repository

import retrofit2.Response
import ru.torreza.blackgroup.greeenway.data.remote.dto.InitiateWaybillRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.InitiateWaybillResponse

/**
 * An empty request goes to the endpoint that takes no body; any other request is sent as the body.
 */
private suspend fun AuthRepository.initiateWaybillCall(
    request: InitiateWaybillRequest,
): Response<InitiateWaybillResponse> = if (request.isEmpty()) {
    api.initiateWaybill()
} else {
    api.initiateWaybillWithBody(request)
}
