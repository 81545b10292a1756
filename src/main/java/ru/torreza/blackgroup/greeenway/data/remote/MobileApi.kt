/*
 * Declares the version-one mobile endpoints as Retrofit suspend functions, with paths relative to
 * the base URL of the Retrofit instance that creates this interface. Each method returns
 * Response<T>, so an HTTP error status comes back as a value for the caller to check; network and
 * conversion failures are still thrown. Query parameters declared as nullable and left null are
 * omitted from the URL. The multipart methods take RequestBody and MultipartBody.Part values that
 * the caller builds. The @Streaming downloads return a raw ResponseBody that the caller must read
 * and close. In appLatest, platform has a default but currentVersionCode does not, so a caller
 * relying on the default must pass currentVersionCode by name.
 */
package ru.torreza.blackgroup.greeenway.data.remote

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import ru.torreza.blackgroup.greeenway.data.remote.dto.AppLatestResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.AuthTokensResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.AutoRenewDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.AutoRenewRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.BalanceOperationsResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.ChangePinRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.ChangeRequestResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.GeoPointsRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.GeoPointsResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.InitiateWaybillRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.InitiateWaybillResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.LoginRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.LogoutRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.MarkNotificationsReadRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.MarkNotificationsReadResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.MedExamSubmitResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.MedPointsResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.MileagePolicyDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.NotificationsResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.PhotoControlSubmitResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoAddressSuggestionsDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoWindowDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoWindowRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.PurchaseSubscriptionRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.PurchaseSubscriptionResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.RealtimeTicketDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.RefreshRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.ReturnSubmitResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.SendSupportMessageRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.ServiceMessageDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.SubscriptionOptionsDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.SubscriptionTierDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.SupportThemeDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.SupportTicketDetailDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.SupportTicketDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.VehicleResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.WaybillDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.WaybillOptionsDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.WaybillOutsidePointsDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.WaybillReadinessDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.WaybillsResponse

// Retrofit-интерфейс v1 мобильного API.

interface MobileApi {

    // POST /m/v1/auth/login
    @POST("m/v1/auth/login")
    suspend fun login(@Body request: LoginRequest): Response<AuthTokensResponse>

    // POST /m/v1/auth/refresh
    @POST("m/v1/auth/refresh")
    suspend fun refresh(@Body request: RefreshRequest): Response<AuthTokensResponse>

    // POST /m/v1/auth/logout
    @POST("m/v1/auth/logout")
    suspend fun logout(@Body request: LogoutRequest): Response<Unit>

    // GET /m/v1/app/latest — последняя версия приложения для платформы
    @GET("m/v1/app/latest")
    suspend fun appLatest(
        @Query("platform") platform: String = "android",
        @Query("currentVersionCode") currentVersionCode: Int
    ): Response<AppLatestResponse>

    // GET /m/v1/me
    @GET("m/v1/me")
    suspend fun me(): Response<MeResponse>

    // POST /m/v1/me/accept-policy
    @POST("m/v1/me/accept-policy")
    suspend fun acceptPolicy(@Body body: Map<String, String> = emptyMap()): Response<Unit>

    // POST /m/v1/me/pin
    @POST("m/v1/me/pin")
    suspend fun changePin(@Body request: ChangePinRequest): Response<Unit>

    // GET /m/v1/me/vehicle
    @GET("m/v1/me/vehicle")
    suspend fun vehicle(): Response<VehicleResponse>

    // GET /m/v1/me/waybill-readiness
    @GET("m/v1/me/waybill-readiness")
    suspend fun waybillReadiness(): Response<WaybillReadinessDto>

    // GET /m/v1/me/waybill-options
    @GET("m/v1/me/waybill-options")
    suspend fun waybillOptions(): Response<WaybillOptionsDto>

    // GET /m/v1/me/waybill-outside-points
    @GET("m/v1/me/waybill-outside-points")
    suspend fun waybillOutsidePoints(): Response<WaybillOutsidePointsDto>

    // GET /m/v1/me/mileage-policy
    @GET("m/v1/me/mileage-policy")
    suspend fun mileagePolicy(): Response<MileagePolicyDto>

    // GET /m/v1/me/waybills
    @GET("m/v1/me/waybills")
    suspend fun waybills(): Response<WaybillsResponse>

    // GET /m/v1/me/waybills/{id}/epl/download — скачивание ЭПЛ потоком.
    @Streaming
    @GET("m/v1/me/waybills/{id}/epl/download")
    suspend fun downloadEpl(@Path("id") id: String): Response<ResponseBody>

    // GET /m/v1/med-points
    @GET("m/v1/med-points")
    suspend fun medPoints(): Response<MedPointsResponse>

    // PUT /m/v1/me/prto-window
    @PUT("m/v1/me/prto-window")
    suspend fun savePrtoWindow(@Body request: PrtoWindowRequest): Response<PrtoWindowDto>

    // GET /m/v1/me/prto-window/address-suggestions?q=... — подсказки адресов ПРТО.
    @GET("m/v1/me/prto-window/address-suggestions")
    suspend fun prtoAddressSuggestions(@Query("q") q: String): Response<PrtoAddressSuggestionsDto>

    // POST /m/v1/me/geo-points — пакет геоточек.
    @POST("m/v1/me/geo-points")
    suspend fun sendGeoPoints(@Body request: GeoPointsRequest): Response<GeoPointsResponse>

    // POST /m/v1/realtime/ticket
    @POST("m/v1/realtime/ticket")
    suspend fun realtimeTicket(): Response<RealtimeTicketDto>

    // POST /m/v1/me/change-requests — multipart (payload JSON + фото)
    @Multipart
    @POST("m/v1/me/change-requests")
    suspend fun submitChangeRequest(
        @Part("payload") payload: RequestBody,
        @Part photos: List<MultipartBody.Part>
    ): Response<ChangeRequestResponse>

    // POST /m/v1/me/med-exams/{id}/submit — multipart (видео + фото + payload)
    @Multipart
    @POST("m/v1/me/med-exams/{id}/submit")
    suspend fun submitMedExam(
        @Path("id") examId: String,
        @Part video: MultipartBody.Part,
        @Part photos: List<MultipartBody.Part>,
        @Part("payload") payload: RequestBody
    ): Response<MedExamSubmitResponse>

    // POST /m/v1/me/waybills — открытие путевого листа, без тела или с телом запроса.
    @POST("m/v1/me/waybills")
    suspend fun initiateWaybill(): Response<InitiateWaybillResponse>
    @POST("m/v1/me/waybills")
    suspend fun initiateWaybillWithBody(@Body body: InitiateWaybillRequest): Response<InitiateWaybillResponse>

    // POST /m/v1/me/waybills/{id}/close
    @POST("m/v1/me/waybills/{id}/close")
    suspend fun closeWaybill(@Path("id") waybillId: String): Response<WaybillDto>

    // POST /m/v1/me/waybills/{id}/return — multipart (payload + фото)
    @Multipart
    @POST("m/v1/me/waybills/{id}/return")
    suspend fun submitReturn(
        @Path("id") waybillId: String,
        @Part("payload") payload: RequestBody,
        @Part photos: List<MultipartBody.Part>
    ): Response<ReturnSubmitResponse>

    // POST /m/v1/me/photo-controls/{id}/submit — multipart (фото + payload)
    @Multipart
    @POST("m/v1/me/photo-controls/{id}/submit")
    suspend fun submitPhotoControl(
        @Path("id") photoControlId: String,
        @Part photos: List<MultipartBody.Part>,
        @Part("payload") payload: RequestBody
    ): Response<PhotoControlSubmitResponse>

    // POST /m/v1/me/waybills/{id}/med-attempt — покупка дополнительной попытки медосмотра.
    @POST("m/v1/me/waybills/{id}/med-attempt")
    suspend fun buyMedAttempt(@Path("id") id: String): Response<WaybillDto>

    // POST /m/v1/me/waybills/{id}/tech-attempt — покупка дополнительной попытки техосмотра.
    @POST("m/v1/me/waybills/{id}/tech-attempt")
    suspend fun buyTechAttempt(@Path("id") id: String): Response<WaybillDto>

    // GET /m/v1/me/subscription-tiers
    @GET("m/v1/me/subscription-tiers")
    suspend fun subscriptionTiers(): Response<List<SubscriptionTierDto>>

    // GET /m/v1/me/subscription/options
    @GET("m/v1/me/subscription/options")
    suspend fun subscriptionOptions(): Response<SubscriptionOptionsDto>

    // POST /m/v1/me/subscription/purchase
    @POST("m/v1/me/subscription/purchase")
    suspend fun purchaseSubscription(
        @Body request: PurchaseSubscriptionRequest
    ): Response<PurchaseSubscriptionResponse>

    // PUT /m/v1/me/subscription/auto-renew
    @PUT("m/v1/me/subscription/auto-renew")
    suspend fun setAutoRenew(@Body request: AutoRenewRequest): Response<AutoRenewDto>

    // GET /m/v1/me/balance/operations — история операций по балансу (limit/cursor).
    @GET("m/v1/me/balance/operations")
    suspend fun balanceOperations(
        @Query("limit") limit: Int? = null,
        @Query("cursor") cursor: String? = null
    ): Response<BalanceOperationsResponse>

    // GET /m/v1/me/notifications — лента оповещений (пагинация limit/offset).
    @GET("m/v1/me/notifications")
    suspend fun notifications(
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null
    ): Response<NotificationsResponse>

    // POST /m/v1/me/notifications/read — отметка оповещений прочитанными.
    @POST("m/v1/me/notifications/read")
    suspend fun markNotificationsRead(
        @Body request: MarkNotificationsReadRequest
    ): Response<MarkNotificationsReadResponse>

    // GET /m/v1/me/support/themes — список тем обращений.
    @GET("m/v1/me/support/themes")
    suspend fun supportThemes(): Response<List<SupportThemeDto>>

    // GET /m/v1/me/service-messages
    @GET("m/v1/me/service-messages")
    suspend fun serviceMessages(): Response<List<ServiceMessageDto>>

    // POST /m/v1/me/service-messages/{id}/ack — подтвердить сообщение прочитанным.
    @POST("m/v1/me/service-messages/{id}/ack")
    suspend fun ackServiceMessage(@Path("id") id: String): Response<Unit>

    // GET /m/v1/me/support/tickets — список обращений.
    @GET("m/v1/me/support/tickets")
    suspend fun supportTickets(
        @Query("scope") scope: String? = null
    ): Response<List<SupportTicketDto>>

    // GET /m/v1/me/support/tickets/{id} — обращение с перепиской.
    @GET("m/v1/me/support/tickets/{id}")
    suspend fun supportTicket(@Path("id") id: String): Response<SupportTicketDetailDto>

    // POST /m/v1/me/support/tickets — multipart: темы, первое сообщение, фото, логи и версия приложения.
    @Multipart
    @POST("m/v1/me/support/tickets")
    suspend fun createSupportTicket(
        @Part("themeIds") themeIds: RequestBody,
        @Part("body") body: RequestBody,
        @Part photos: List<MultipartBody.Part>,
        @Part logs: MultipartBody.Part,
        @Part("appVersion") appVersion: RequestBody,
        @Part("appBuild") appBuild: RequestBody
    ): Response<SupportTicketDetailDto>

    // POST /m/v1/me/support/tickets/{id}/messages — ответ пользователя в существующее обращение.
    @POST("m/v1/me/support/tickets/{id}/messages")
    suspend fun sendSupportMessage(
        @Path("id") id: String,
        @Body request: SendSupportMessageRequest
    ): Response<SupportTicketDetailDto>

    // POST /m/v1/me/support/tickets/{id}/attachments — multipart: фото, логи и текст сообщения.
    @Multipart
    @POST("m/v1/me/support/tickets/{id}/attachments")
    suspend fun sendSupportAttachment(
        @Path("id") id: String,
        @Part photos: List<MultipartBody.Part>,
        @Part logs: MultipartBody.Part,
        @Part("body") body: RequestBody
    ): Response<SupportTicketDetailDto>

    // GET /m/v1/me/support/tickets/{id}/attachments/{attachmentId} — скачивание вложения.
    // @Streaming: ответ читается потоком, а не целиком в память.
    @Streaming
    @GET("m/v1/me/support/tickets/{id}/attachments/{attachmentId}")
    suspend fun downloadSupportAttachment(
        @Path("id") id: String,
        @Path("attachmentId") attachmentId: String
    ): Response<ResponseBody>

}
