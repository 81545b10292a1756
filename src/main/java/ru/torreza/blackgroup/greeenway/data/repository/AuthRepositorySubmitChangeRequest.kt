package ru.torreza.blackgroup.greeenway.data.repository

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import ru.torreza.blackgroup.greeenway.core.media.ImageCompressor
import ru.torreza.blackgroup.greeenway.data.remote.ApiException
import ru.torreza.blackgroup.greeenway.data.remote.dto.ChangeRequestResponse

/**
 * Sends one multipart request with JSON metadata and one JPEG part per photo.
 */
private suspend fun AuthRepository.submitChangeRequestCall(
    targetType: String,
    fields: List<ChangeFieldInput>,
    photos: List<ChangePhotoInput>,
): ChangeRequestResponse {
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
                                    // A numeric field that does not parse as a whole number is
                                    // sent as null. For example, "12" becomes 12 and "1.5" becomes
                                    // null.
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
                // photoKinds keeps the photos' list order, the same order as the parts built
                // below, so entry i describes part i.
                photos.forEach { photo -> add(photo.kind) }
            },
        )
    }.toString()

    val metadata = payload.toRequestBody("application/json".toMediaType())
    // A single unreadable photo throws and aborts the whole submission before any request is sent.
    val photoParts = photos.map { photo ->
        val bytes = ImageCompressor.compressToJpeg(context, photo.uri)
        // An empty result means the photo could not be read
        if (bytes.isEmpty()) throw ApiException(400, "Не удалось прочитать фотографию.")
        val body = bytes.toRequestBody("image/jpeg".toMediaType())
        MultipartBody.Part.createFormData("photos", "${photo.kind}.jpg", body)
    }
    return requireBody { api.submitChangeRequest(metadata, photoParts) }
}
