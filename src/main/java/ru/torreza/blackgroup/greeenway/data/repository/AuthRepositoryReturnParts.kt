package ru.torreza.blackgroup.greeenway.data.repository

import android.net.Uri

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import ru.torreza.blackgroup.greeenway.core.media.ImageCompressor
import ru.torreza.blackgroup.greeenway.data.remote.ApiException

/**
 * Every part uses the form field "photos". File names are numbered from 1 in list order, so the
 * third photo becomes return_3.jpg. One unreadable photo fails the whole list.
 */
private suspend fun AuthRepository.returnPartsCall(
    photos: List<Uri>,
): List<MultipartBody.Part> = photos.mapIndexed { index, uri ->
    val bytes = ImageCompressor.compressToJpeg(context, uri)
    // An empty result means the photo could not be read
    if (bytes.isEmpty()) throw ApiException(400, "Не удалось прочитать фотографию.")
    val body = bytes.toRequestBody("image/jpeg".toMediaType())
    MultipartBody.Part.createFormData("photos", "return_${index + 1}.jpg", body)
}
