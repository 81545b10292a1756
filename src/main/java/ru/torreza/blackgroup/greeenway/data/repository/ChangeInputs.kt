package ru.torreza.blackgroup.greeenway.data.repository

import android.net.Uri
import kotlinx.serialization.Serializable

/** Новое значение поля в заявке на изменение данных; [numeric] — отправлять целым числом. */
@Serializable
data class ChangeFieldInput(
    val field: String,
    val newValue: String?,
    val numeric: Boolean,
)

/** Фото к заявке на изменение данных: вид документа ([kind]) и сам снимок. */
data class ChangePhotoInput(
    val kind: String,
    val uri: Uri,
)
