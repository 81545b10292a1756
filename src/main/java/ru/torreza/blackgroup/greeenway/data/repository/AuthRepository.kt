/*
 * Acts as the app's single gateway between screens and MobileApi. Every remote call passes through
 * requireBody or requireSuccess, which turn transport failures and non-success responses into
 * ApiException or NetworkException. Profile, med points, waybills and the first page of
 * notifications are written to local caches after a successful fetch, and the cached* methods read
 * them back for offline use. Exam uploads take two steps: a stage* method moves or compresses the
 * files into a per-exam folder under filesDir/exam_uploads with metadata, then uploadStagedExam
 * reads that metadata, checks the server, muxes the media, sends a multipart request and deletes
 * the folder. Logout and clearSession wipe tokens and every local store.
 */
package ru.torreza.blackgroup.greeenway.data.repository

import android.content.Context
import android.net.Uri
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response
import ru.torreza.blackgroup.greeenway.core.device.DeviceInfoProvider
import ru.torreza.blackgroup.greeenway.core.epl.EplStore
import ru.torreza.blackgroup.greeenway.core.geo.GeoPointQueue
import ru.torreza.blackgroup.greeenway.core.logging.AppLog
import ru.torreza.blackgroup.greeenway.core.media.AudioLevelMeter
import ru.torreza.blackgroup.greeenway.core.media.ExamVideoMuxer
import ru.torreza.blackgroup.greeenway.core.media.ImageCompressor
import ru.torreza.blackgroup.greeenway.core.storage.OfflineCache
import ru.torreza.blackgroup.greeenway.core.storage.ProfileCache
import ru.torreza.blackgroup.greeenway.core.storage.SecureTokenStorage
import ru.torreza.blackgroup.greeenway.core.upload.ExamType
import ru.torreza.blackgroup.greeenway.core.upload.StagedExamMeta
import ru.torreza.blackgroup.greeenway.core.upload.StagedPhoto
import ru.torreza.blackgroup.greeenway.core.upload.readExamMetaOrNull
import ru.torreza.blackgroup.greeenway.core.upload.writeExamMeta
import ru.torreza.blackgroup.greeenway.data.remote.ApiException
import ru.torreza.blackgroup.greeenway.data.remote.ApiExecutor
import ru.torreza.blackgroup.greeenway.data.remote.ErrorParser
import ru.torreza.blackgroup.greeenway.data.remote.MobileApi
import ru.torreza.blackgroup.greeenway.data.remote.NetworkException
import ru.torreza.blackgroup.greeenway.data.remote.dto.AppLatestResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.AutoRenewDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.AutoRenewRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.BalanceOperationsResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.ChangePinRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.ChangeRequestResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.GeoPointDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.GeoPointsRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.GeoPointsResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.InitiateWaybillRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.InitiateWaybillResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.LoginRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.LogoutRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.MarkNotificationsReadRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.MedPointDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.MileagePolicyDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.NotificationDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.NotificationsResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoAddressSuggestionsDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoWindowDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoWindowRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.PurchaseSubscriptionRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.PurchaseSubscriptionResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.RealtimeTicketDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.ReturnSubmitResponse
import ru.torreza.blackgroup.greeenway.data.remote.dto.SendSupportMessageRequest
import ru.torreza.blackgroup.greeenway.data.remote.dto.ServiceMessageDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.SubscriptionOptionsDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.SubscriptionTierDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.SupportThemeDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.SupportTicketDetailDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.SupportTicketDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.WaybillDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.WaybillOptionsDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.WaybillOutsidePointsDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.WaybillReadinessDto

/**
 * Holds no mutable state of its own. Sessions, caches and staged exam folders live in the injected
 * stores and on disk, so concurrent callers share them through those stores.
 */
@Singleton
class AuthRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: MobileApi,
    private val tokenStorage: SecureTokenStorage,
    private val profileCache: ProfileCache,
    private val offlineCache: OfflineCache,
    private val eplStore: EplStore,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val geoPointQueue: GeoPointQueue,
) {
    suspend fun hasStoredSession(): Boolean = tokenStorage.hasSession()

    /** Запрос актуальной версии приложения. null при любой сетевой/серверной ошибке. */
    suspend fun checkAppUpdate(currentVersionCode: Int): AppLatestResponse? = runCatching {
        // runCatching turns every failure into null, including an ApiException from a non-success
        // status or an empty body.
        requireBody { api.appLatest(currentVersionCode = currentVersionCode) }
    }.getOrNull()

    /** Заранее запрашивает device-info у провайдера. */
    suspend fun warmUpDeviceInfo() {
        runCatching { deviceInfoProvider.get() } // ошибка некритична
    }

    suspend fun login(phone: String, pin: String) {
        // Device info is read inside the call lambda, so a failure there is mapped by execute like
        // a network failure: IOException becomes NetworkException and anything else becomes the
        // parse-error ApiException.
        val response = requireBody {
            api.login(LoginRequest(phone = phone, pin = pin, deviceInfo = deviceInfoProvider.get()))
        }
        // Tokens are stored only after a successful, non-empty response. On any error the previous
        // session storage is left untouched.
        tokenStorage.saveSession(response.accessToken, response.refreshToken, response.refreshExpiresAt)
    }

    /**
     * Each successful fetch overwrites the profile cache that cachedMe reads.
     * submissionAlreadyAccepted also calls this, so an upload check refreshes the cache as a side
     * effect.
     */
    suspend fun fetchMe(): MeResponse = requireBody { api.me() }.also { profileCache.save(it) }

    suspend fun cachedMe(): MeResponse? = profileCache.read()

    /** Тикет для realtime-подключения. */
    suspend fun fetchRealtimeTicket(): RealtimeTicketDto = requireBody { api.realtimeTicket() }

    /** Свежие точки с сервера (кэшируются); офлайн-фолбэк — [cachedMedPoints]. */
    suspend fun fetchMedPoints(): List<MedPointDto> =
        requireBody { api.medPoints() }.points.also { offlineCache.saveMedPoints(it) }

    /**
     * Returns whatever fetchMedPoints last saved, or whatever the cache reports when nothing has
     * been saved.
     */
    suspend fun cachedMedPoints(): List<MedPointDto>? = offlineCache.readMedPoints()

    suspend fun fetchMileagePolicy(): MileagePolicyDto = requireBody { api.mileagePolicy() }

    /** Сервисные сообщения. */
    suspend fun fetchServiceMessages(): List<ServiceMessageDto> = requireBody { api.serviceMessages() }

    /** Подтверждение прочтения сервисного сообщения. */
    suspend fun ackServiceMessage(id: String) {
        requireSuccess { api.ackServiceMessage(id) }
    }

    suspend fun changePin(currentPin: String, newPin: String) {
        requireSuccess { api.changePin(ChangePinRequest(currentPin, newPin)) }
    }

    /** Заявка на изменение ПД водителя. */
    suspend fun submitChangeRequest(
        targetType: String,
        fields: List<ChangeFieldInput>,
        photos: List<ChangePhotoInput>,
    ): ChangeRequestResponse = withContext(Dispatchers.IO) {
        // The whole request, including JPEG compression of every photo, runs on the IO dispatcher
        // because it reads and encodes image files.
        submitChangeRequestCall(targetType, fields, photos)
    }

    /** Акцепт оферты/политики. */
    suspend fun acceptPolicy() {
        requireSuccess { api.acceptPolicy(emptyMap()) }
    }

    /**
     * initiateWaybillCall picks the body-less endpoint when the request reports isEmpty, so the
     * default argument sends no JSON body at all.
     */
    suspend fun initiateWaybill(request: InitiateWaybillRequest = InitiateWaybillRequest()): InitiateWaybillResponse = requireBody(
        call = {
            initiateWaybillCall(request)
        },
    )

    suspend fun submitReturn(waybillId: String, mileage: Int, photos: List<Uri>): ReturnSubmitResponse {
        // The JSON part carries only the mileage, e.g. {"mileage":1520}, while the photos go as
        // separate parts.
        val jsonBody = buildJsonObject { put("mileage", mileage) }
            .toString()
            .toRequestBody("application/json".toMediaType())
        // Photos are compressed before any network call. One unreadable photo aborts with
        // ApiException 400, and nothing is sent.
        val parts = withContext(Dispatchers.IO) { returnPhotoParts(photos) }
        return requireBody {
            api.submitReturn(waybillId, jsonBody, parts)
        }
    }

    /** Покупка попытки по путевому листу [waybillId]; [tech] выбирает вид попытки. */
    suspend fun buyAttempt(waybillId: String, tech: Boolean): WaybillDto =
        requireBody { buyAttemptCall(tech, waybillId) }

    suspend fun fetchWaybillOptions(): WaybillOptionsDto = requireBody { api.waybillOptions() }

    /** Путевые листы с сервера (кэшируются); офлайн-фолбэк — [cachedWaybills]. */
    suspend fun fetchWaybills(): List<WaybillDto> =
        requireBody { api.waybills() }.items.also { offlineCache.saveWaybills(it) }

    /**
     * Offline fallback holding the list saved by the last successful fetchWaybills.
     */
    suspend fun cachedWaybills(): List<WaybillDto>? = offlineCache.readWaybills()

    suspend fun checkWaybillOutsidePoints(): WaybillOutsidePointsDto =
        requireBody { api.waybillOutsidePoints() }

    /** Проверка готовности путевого листа. */
    suspend fun checkWaybillReadiness(): WaybillReadinessDto =
        requireBody { api.waybillReadiness() }

    suspend fun closeWaybill(id: String): WaybillDto = requireBody { api.closeWaybill(id) }

    /**
     * Переносит файлы медосмотра (видео, аудио, фото) в staging-папку осмотра и записывает
     * метаданные для последующей загрузки.
     */
    suspend fun stageMedExam(
        examId: String,
        videoFile: File,
        audioPcmFile: File?,
        sampleRate: Int,
        photos: Map<String, File>,
        complaints: String,
    ): File = withContext(Dispatchers.IO) {
        val dir = stagingDir(examId)
        // Ключ источника — путь к исходному видео.
        val sourceKey = videoFile.absolutePath
        // hasVideo is false both when the recording is missing and when an earlier call already
        // moved it into the staging folder.
        val hasVideo = videoFile.exists() && videoFile.length() > 0
        // Existing metadata is reused when the video has already been moved away, when the package
        // has no source key, or when the same source path is staged again. Only a present video
        // from a different path falls through and rebuilds the folder.
        dir.readExamMetaOrNull()?.let { existing ->
            // Папка уже подготовлена: видео уже перенесено или источник тот же — используем её.
            if (!hasVideo || existing.sourceKey == null || existing.sourceKey == sourceKey) return@withContext dir
        }
        // Reached with no video only when no metadata exists, so there is nothing to reuse and
        // nothing to stage.
        if (!hasVideo) throw ApiException(400, "Видео не найдено. Пройдите осмотр заново.")

        // Clears files left by a different source before new ones arrive, so stale photos or audio
        // cannot be mixed into this package.
        dir.deleteRecursively()
        dir.mkdirs()
        // moveInto removes the file from its original path, which is why a repeated call sees
        // hasVideo false and reuses the folder.
        val raw = File(dir, "raw_video.mp4").also { moveInto(videoFile, it) }
        // Audio is kept only when the file exists and is non-empty. Otherwise rawAudio stays null
        // and the upload sends the video without sound.
        val rawAudio = audioPcmFile?.takeIf { it.exists() && it.length() > 0 }?.let { File(dir, "raw_audio.pcm").also { dest -> moveInto(it, dest) } }
        // Photos are renamed by position while keeping their code in the metadata, e.g. entries
        // (face, f1), (doc, f2) become p0.jpg with code face and p1.jpg with code doc.
        val photoRefs = photos.entries.mapIndexed { i, (code, file) ->
            val dest = File(dir, "p$i.jpg").also { moveInto(file, it) }
            StagedPhoto(code, dest.name)
        }
        // Metadata is written only after every file has been moved, so its presence marks a
        // package that reached the end of staging.
        dir.writeExamMeta(
            StagedExamMeta(
                type = ExamType.MED,
                requestId = examId,
                complaints = complaints,
                rawVideo = raw.name,
                rawAudio = rawAudio?.name,
                sampleRate = sampleRate,
                photos = photoRefs,
                sourceKey = sourceKey,
            ),
        )
        dir
    }

    /** Подготовка фотоконтроля к загрузке. [photos]: код фото → Uri. */
    suspend fun stagePhotoControl(
        examId: String,
        photos: Map<String, Uri>,
        mileage: Int,
    ): File = withContext(Dispatchers.IO) {
        val dir = stagingDir(examId)
        // The key records each code with its Uri in map order, e.g. codes A and B with Uris u1 and
        // u2 give "A=u1|B=u2". Any change in photos or order produces a different key.
        val sourceKey = photos.entries.joinToString("|") { "${it.key}=${it.value}" }
        // A matching or null key returns the existing folder without recompressing. The mileage
        // argument is not part of the key, so a reused folder keeps its previously staged mileage.
        dir.readExamMetaOrNull()?.let { existing ->
            if (existing.sourceKey == null || existing.sourceKey == sourceKey) return@withContext dir
        }
        dir.deleteRecursively()
        dir.mkdirs()
        val photoRefs = photos.entries.mapIndexed { i, (code, uri) ->
            val bytes = ImageCompressor.compressToJpeg(context, uri)
            if (bytes.isEmpty()) throw ApiException(400, "Не удалось прочитать фотографию.")
            val dest = File(dir, "p$i.jpg").also { it.writeBytes(bytes) }
            StagedPhoto(code, dest.name)
        }
        dir.writeExamMeta(
            StagedExamMeta(
                type = ExamType.PHOTO_CONTROL,
                requestId = examId,
                photoControlMileage = mileage,
                photos = photoRefs,
                sourceKey = sourceKey,
            ),
        )
        dir
    }

    /** Загружает подготовленный осмотр из staging-папки [dir]. */
    suspend fun uploadStagedExam(
        dir: File,
        onPreparing: () -> Unit = {},
        onProgress: (Float) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            // Declared var because muxing replaces it with the metadata rewritten on disk.
            var meta = dir.readExamMetaOrNull()
                ?: throw ApiException(400, "Пакет осмотра отсутствует. Пройдите осмотр заново.")

            // Checked before any muxing or sending, so a package the server already holds is never
            // sent twice.
            if (submissionAlreadyAccepted(meta.type, meta.requestId)) {
                AppLog.warn("axon-exam", "двойная сдача предотвращена: ${meta.type} ${meta.requestId} уже принят бэкендом")
                // error() throws IllegalStateException rather than ApiException, so callers see a
                // different exception type for this case. The folder is kept.
                error("Заявка уже принята бэкендом. Обновите статус в приложении.")
            }

            // Сырое видео и аудио медосмотра сшиваются в один файл перед отправкой.
            if (meta.type == ExamType.MED && meta.rawVideo != null) {
                // onPreparing fires only when raw files still need muxing. After a successful mux
                // the metadata has rawVideo cleared, so a retry skips this step.
                onPreparing()
                meta = muxStagedMedExam(dir, meta)
            }

            // Optional keys are added only when the metadata field is non-null, e.g.
            // {"type":"MED","requestId":"x","complaints":"..."} without mileage.
            val payload = buildJsonObject {
                put("type", meta.type.name)
                put("requestId", meta.requestId)
                meta.complaints?.let { put("complaints", it) }
                meta.photoControlMileage?.let { put("mileage", it) }
            }.toString().toRequestBody("application/json".toMediaType())
            // After muxing, a med package must name its final video. Without it the upload stops
            // before any parts are built.
            if (meta.type == ExamType.MED && meta.video == null) {
                throw ApiException(400, "Видео не найдено. Пройдите осмотр заново.")
            }
            // The video part is added first and the photos follow in metadata order. The MED
            // branch below relies on this order.
            val parts = buildList {
                meta.video?.let { name ->
                    add(
                        MultipartBody.Part.createFormData(
                            "video",
                            name,
                            File(dir, name).asRequestBody("video/mp4".toMediaType()),
                        ),
                    )
                }
                // Each photo part uses the photo code as its form field name and the staged file
                // name as its file name.
                meta.photos.forEach { photo ->
                    add(
                        MultipartBody.Part.createFormData(
                            photo.code,
                            photo.fileName,
                            File(dir, photo.fileName).asRequestBody("image/jpeg".toMediaType()),
                        ),
                    )
                }
            }
            // Progress is reported only as 0 before the request and 1 after it succeeds, with no
            // intermediate values.
            onProgress(0f)
            // A med exam sends its video part apart from the photos; a photo control has none.
            when (meta.type) {
                // parts.first() is the video, because the check above guarantees a med package has
                // one. The rest are photos.
                ExamType.MED -> requireSuccess { api.submitMedExam(meta.requestId, parts.first(), parts.drop(1), payload) }
                ExamType.PHOTO_CONTROL -> requireSuccess { api.submitPhotoControl(meta.requestId, parts, payload) }
            }
            onProgress(1f)
            // The folder is deleted only after a successful send. Any exception above leaves it on
            // disk for another attempt.
            dir.deleteRecursively()
        }
    }

    /** true, если сервер уже принял этот осмотр в активном путевом листе. */
    private suspend fun submissionAlreadyAccepted(type: ExamType, examId: String): Boolean {
        // A failed profile fetch or no active waybill counts as not accepted, so the upload goes
        // ahead.
        val waybill = runCatching { fetchMe() }.getOrNull()?.activeWaybill ?: return false
        return when (type) {
            ExamType.MED -> {
                val med = waybill.med
                // Any med status other than "draft" on the same exam id counts as accepted, e.g.
                // "draft" gives false and any other string gives true.
                med != null && med.id == examId && med.status != "draft"
            }
            ExamType.PHOTO_CONTROL -> {
                val photoControl = waybill.photoControl
                // A photo control counts as accepted once the server has set submittedAt for the
                // same id.
                photoControl != null && photoControl.id == examId && photoControl.submittedAt != null
            }
        }
    }

    /**
     * Сшивает raw-видео и raw-аудио из staging-папки в video.mp4. Если аудио нет или сшивка
     * не удалась, в video.mp4 кладётся исходное видео без звука. Сырые файлы затем удаляются.
     */
    private fun muxStagedMedExam(dir: File, meta: StagedExamMeta): StagedExamMeta {
        val raw = meta.rawVideo?.let { File(dir, it) }
            ?: throw ApiException(400, "Видео не найдено. Пройдите осмотр заново.")
        // A raw video that is missing or empty on disk is rejected the same way as metadata
        // without one.
        if (!raw.exists() || raw.length() == 0L) throw ApiException(400, "Видео не найдено. Пройдите осмотр заново.")
        val rawAudio = meta.rawAudio?.let { File(dir, it) }?.takeIf { it.exists() && it.length() > 0 }
        val out = File(dir, "video.mp4")
        // muxed is false when there is no usable audio. The sample rate falls back to
        // AudioLevelMeter.SAMPLE_RATE when the metadata lacks one.
        val muxed = rawAudio?.let { ExamVideoMuxer.mux(raw, it, meta.sampleRate ?: AudioLevelMeter.SAMPLE_RATE, out) } ?: false
        if (!muxed) {
            // Сшить не удалось — отправляем видео без звука.
            out.delete()
            // Any partial mux output is deleted first. A rename is tried before copying, and the
            // copy overwrites video.mp4 if it still exists.
            if (!raw.renameTo(out)) raw.copyTo(out, overwrite = true)
        }
        // Clearing the raw fields makes uploadStagedExam skip muxing on any later attempt for this
        // folder.
        val updated = meta.copy(video = out.name, rawVideo = null, rawAudio = null)
        // Metadata is rewritten before the raw files are deleted, so it never names a raw file
        // that is already gone.
        dir.writeExamMeta(updated)
        // Failures while deleting raw files are ignored, because the upload only needs video.mp4.
        runCatching {
            raw.delete()
            rawAudio?.delete()
        }
        return updated
    }

    /**
     * Characters other than letters, digits, underscore and hyphen become underscores, e.g. "a/b
     * c" gives folder "a_b_c". Two ids that differ only in such characters share one folder.
     */
    private fun stagingDir(examId: String): File =
        File(File(context.filesDir, "exam_uploads"), examId.replace(Regex("[^A-Za-z0-9_-]"), "_"))

    /**
     * A leftover destination is removed first. If renaming fails, for example across file systems,
     * the source is copied and then deleted, which keeps move semantics.
     */
    private fun moveInto(src: File, dest: File) {
        dest.delete()
        if (!src.renameTo(dest)) { src.copyTo(dest, overwrite = true); src.delete() }
    }

    suspend fun fetchSubscriptionTiers(): List<SubscriptionTierDto> = requireBody { api.subscriptionTiers() }
    /**
     * Buys by tier id, while purchaseSubscriptionTerm below sends a day count through the same
     * endpoint.
     */
    suspend fun purchaseSubscription(tierId: String): PurchaseSubscriptionResponse =
        requireBody { api.purchaseSubscription(PurchaseSubscriptionRequest(tierId = tierId)) }

    suspend fun purchaseSubscriptionTerm(days: Int): PurchaseSubscriptionResponse =
        requireBody { api.purchaseSubscription(PurchaseSubscriptionRequest(days = days)) }

    suspend fun fetchSubscriptionOptions(): SubscriptionOptionsDto = requireBody { api.subscriptionOptions() }

    suspend fun setAutoRenew(enabled: Boolean): AutoRenewDto =
        requireBody { api.setAutoRenew(AutoRenewRequest(enabled)) }

    /**
     * Only the first page, with offset null or 0, replaces the cache, so loading later pages never
     * overwrites it with a partial list.
     */
    suspend fun fetchNotifications(limit: Int? = null, offset: Int? = null): NotificationsResponse {
        val resp = requireBody { api.notifications(limit = limit, offset = offset) }
        if (offset == null || offset == 0) offlineCache.saveNotifications(resp.items)
        return resp
    }

    /** Сохранённые уведомления; null, если их ещё не сохраняли. */
    suspend fun cachedNotifications(): List<NotificationDto>? = offlineCache.readNotifications()

    /**
     * Отметить прочитанными на сервере, затем проставить read в кэше.
     * [ids] = null — все непрочитанные.
     */
    suspend fun markNotificationsRead(ids: List<String>? = null) {
        // The server is updated first. If the request fails, the exception propagates and the
        // cache is left unchanged.
        requireBody { api.markNotificationsRead(MarkNotificationsReadRequest(ids)) }
        // With nothing cached there is nothing to mark, so the method returns after the server
        // call.
        val cached = offlineCache.readNotifications() ?: return
        val target = ids?.toSet()
        // Only unread items are changed, e.g. ids ["a"] over unread a and b marks only a, while
        // ids null marks both.
        offlineCache.saveNotifications(
            cached.map { n -> if (!n.read && (target == null || n.id in target)) n.copy(read = true) else n },
        )
    }
    suspend fun savePrtoWindow(request: PrtoWindowRequest): PrtoWindowDto =
        requireBody { api.savePrtoWindow(request) }
    suspend fun suggestPrtoAddresses(query: String): PrtoAddressSuggestionsDto =
        requireBody { api.prtoAddressSuggestions(query) }
    /**
     * Sends the given points in one request, exactly as passed.
     */
    suspend fun sendGeoPoints(list: List<GeoPointDto>): GeoPointsResponse =
        requireBody { api.sendGeoPoints(GeoPointsRequest(list)) }

    /** Операции по балансу. Пагинация курсором. */
    suspend fun fetchBalanceOperations(limit: Int? = null, cursor: String? = null): BalanceOperationsResponse =
        requireBody { api.balanceOperations(limit = limit, cursor = cursor) }

    suspend fun fetchSupportThemes(): List<SupportThemeDto> = requireBody { api.supportThemes() }

    /** Обращения водителя; [scope] null — все. */
    suspend fun fetchSupportTickets(scope: String? = null): List<SupportTicketDto> =
        requireBody { api.supportTickets(scope) }

    suspend fun fetchSupportTicket(id: String): SupportTicketDetailDto = requireBody { api.supportTicket(id) }

    /** Новое обращение: темы через запятую, текст, снимки и файл журнала [logs]. */
    suspend fun createSupportTicket(
        themeIds: List<String>,
        body: String,
        photos: List<Uri>,
        logs: File,
        appVersion: String,
        appBuild: String,
    ): SupportTicketDetailDto = withContext(Dispatchers.IO) {
        // Every photo is compressed before the request is built. One unreadable photo aborts with
        // ApiException 400.
        val parts = supportPhotoParts(photos)
        requireBody {
            api.createSupportTicket(
                themeIds.joinToString(",").toTextBody(), body.toTextBody(), parts, logsPart(logs),
                appVersion.toTextBody(), appBuild.toTextBody(),
            )
        }
    }

    suspend fun sendSupportMessage(id: String, body: String): SupportTicketDetailDto =
        requireBody { api.sendSupportMessage(id, SendSupportMessageRequest(body)) }

    /** Снимки (и журнал) в обращение, с необязательным текстом. */
    suspend fun sendSupportAttachment(id: String, photos: List<Uri>, logs: File, body: String): SupportTicketDetailDto =
        withContext(Dispatchers.IO) {
            // Photos are compressed first with the same rule as createSupportTicket, then sent
            // together with the log file and the text.
            val parts = supportPhotoParts(photos)
            requireBody { api.sendSupportAttachment(id, parts, logsPart(logs), body.toTextBody()) }
        }

    /** Скачивает вложение в [dest] и возвращает этот файл. */
    suspend fun downloadSupportAttachment(ticketId: String, attachmentId: String, dest: File): File =
        withContext(Dispatchers.IO) {
            // The response body is read as a stream and written into dest.
            val body = requireBody { api.downloadSupportAttachment(ticketId, attachmentId) }
            // Missing parent folders are created. An existing dest file is overwritten by the
            // output stream.
            dest.parentFile?.mkdirs()
            // Both use blocks close their streams whether the copy succeeds or throws.
            body.use { b -> dest.outputStream().use { b.byteStream().copyTo(it) } }
            dest
        }

    /**
     * Wraps a string as a text/plain part body for the multipart support endpoints.
     */
    private fun String.toTextBody() = toRequestBody("text/plain".toMediaType())

    /**
     * The log file is attached under the form field "logs" with its own file name.
     */
    private fun logsPart(logs: File) =
        MultipartBody.Part.createFormData("logs", logs.name, logs.asRequestBody("text/plain".toMediaType()))

    /**
     * Parts share the field "photos" and get 1-based names, e.g. photo_1.jpg and photo_2.jpg.
     */
    private suspend fun supportPhotoParts(photos: List<Uri>): List<MultipartBody.Part> = photos.mapIndexed { index, uri ->
        val bytes = ImageCompressor.compressToJpeg(context, uri)
        if (bytes.isEmpty()) throw ApiException(400, "Не удалось прочитать фотографию.")
        MultipartBody.Part.createFormData("photos", "photo_${index + 1}.jpg", bytes.toRequestBody("image/jpeg".toMediaType()))
    }

    /**
     * tech set to true picks the tech-attempt endpoint, and false picks the med-attempt endpoint.
     */
    private suspend fun buyAttemptCall(tech: Boolean, waybillId: String): Response<WaybillDto> =
        if (tech) api.buyTechAttempt(waybillId) else api.buyMedAttempt(waybillId)

    /**
     * isEmpty decides whether a JSON body is sent at all.
     */
    private suspend fun initiateWaybillCall(
        request: InitiateWaybillRequest,
    ): Response<InitiateWaybillResponse> = if (request.isEmpty) {
        api.initiateWaybill()
    } else {
        api.initiateWaybillWithBody(request)
    }

    private suspend fun returnPhotoParts(
        photos: List<Uri>,
    ): List<MultipartBody.Part> = photos.mapIndexed { index, uri ->
        val bytes = ImageCompressor.compressToJpeg(context, uri)
        // An empty result means the photo could not be read
        if (bytes.isEmpty()) throw ApiException(400, "Не удалось прочитать фотографию.")
        val body = bytes.toRequestBody("image/jpeg".toMediaType())
        // Parts share the field "photos" and get 1-based names, e.g. return_1.jpg for the first
        // Uri.
        MultipartBody.Part.createFormData("photos", "return_${index + 1}.jpg", body)
    }

    private suspend fun submitChangeRequestCall(
        targetType: String,
        fields: List<ChangeFieldInput>,
        photos: List<ChangePhotoInput>,
    ): ChangeRequestResponse {
        // Builds JSON of the form
        // {"targetType":...,"fields":[{"field":...,"newValue":...}],"photoKinds":[...]}.
        val payload = buildJsonObject {
            put("targetType", targetType)
            put(
                "fields",
                buildJsonArray {
                    fields.forEach { field ->
                        val newValue = field.newValue
                        add(
                            buildJsonObject {
                                put("field", field.field)
                                put(
                                    "newValue",
                                    when {
                                        newValue == null -> JsonNull
                                        // A numeric field is sent as a JSON number when it parses
                                        // as Long, e.g. "42" gives 42. Text such as "12x" becomes
                                        // null, not a string.
                                        field.numeric -> newValue.toLongOrNull()?.let { JsonPrimitive(it) } ?: JsonNull
                                        else -> JsonPrimitive(newValue)
                                    },
                                )
                            },
                        )
                    }
                },
            )
            put(
                "photoKinds",
                buildJsonArray {
                    // photoKinds follows the order of photos, which matches the order of the photo
                    // parts built below.
                    photos.forEach { photo -> add(photo.kind) }
                },
            )
        }.toString()

        val metadata = payload.toRequestBody("application/json".toMediaType())
        val photoParts = photos.map { photo ->
            val bytes = ImageCompressor.compressToJpeg(context, photo.uri)
            // An empty result means the photo could not be read
            if (bytes.isEmpty()) throw ApiException(400, "Не удалось прочитать фотографию.")
            val body = bytes.toRequestBody("image/jpeg".toMediaType())
            // Each part is named after its kind, e.g. a kind "passport" is sent as passport.jpg.
            MultipartBody.Part.createFormData("photos", "${photo.kind}.jpg", body)
        }
        return requireBody { api.submitChangeRequest(metadata, photoParts) }
    }

    suspend fun logout() {
        // The server logout is attempted only when a refresh token exists. Its failure is ignored,
        // so local data is wiped regardless.
        tokenStorage.getRefreshToken()?.let { rt -> runCatching { api.logout(LogoutRequest(rt)) } }
        wipeLocalData()
    }

    /** Очистка сессии и локальных данных без запроса на сервер. */
    suspend fun clearSession() {
        // Shares the same wipe as logout but sends nothing to the server.
        wipeLocalData()
    }

    /**
     * Удаляет локальные данные водителя: токены, профиль, офлайн-кэш, кэш EPL и очередь геоточек.
     */
    private suspend fun wipeLocalData() {
        // Token and profile clearing are not wrapped, so an exception here propagates and the
        // remaining stores are not cleared.
        tokenStorage.clear()
        profileCache.clear()
        // Ошибки очистки вспомогательных хранилищ не прерывают выход.
        runCatching { offlineCache.clear() }
        runCatching { eplStore.clearCache() }
        runCatching { geoPointQueue.clear() }
        AppLog.data("локальные данные водителя очищены")
    }

    // ApiException и отмену пробрасываем как есть, IOException → NetworkException,
    // любой другой сбой разбора ответа → ApiException с понятным сообщением.
    private suspend fun <T> execute(call: suspend () -> Response<T>): Response<T> = try {
        call()
    } catch (cause: ApiException) {
        throw cause
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: IOException) {
        throw NetworkException(cause)
    } catch (cause: Throwable) {
        AppLog.error("некорректный ответ сервера: ${cause.javaClass.simpleName}", cause)
        // Any other failure inside the call, such as a body parse error, becomes an ApiException
        // with the shared parse-error code.
        throw ApiException(ApiExecutor.RESPONSE_PARSE_ERROR_CODE, "Некорректный ответ сервера.")
    }

    private suspend fun <T> requireBody(call: suspend () -> Response<T>): T {
        // Exceptions from the call itself are mapped by execute. A non-success status is then
        // parsed into an ApiException, logged and thrown.
        val response = execute(call)
        if (!response.isSuccessful) {
            val err = ErrorParser.parse(response)
            logApiError(err)
            throw err
        }
        // A successful response without a body, e.g. status 204, is turned into an ApiException
        // that carries that status code.
        return response.body() ?: throw ApiException(response.code(), "Пустой ответ сервера.")
    }

    /**
     * Same error handling as requireBody, but any response body is ignored, so empty successes are
     * accepted.
     */
    private suspend fun <T> requireSuccess(call: suspend () -> Response<T>) {
        val response = execute(call)
        if (!response.isSuccessful) {
            val err = ErrorParser.parse(response)
            logApiError(err)
            throw err
        }
    }

    private fun logApiError(err: ApiException) {
        // Logs the code, then " · status" only when a status is present, then the user message.
        AppLog.warn("NET", "ошибка API ${err.code}${err.status?.let { " · $it" } ?: ""}: ${err.userMessage}")
    }
}
