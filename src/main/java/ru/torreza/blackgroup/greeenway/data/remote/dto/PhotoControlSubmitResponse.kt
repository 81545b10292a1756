package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Ответ на отправку фотоконтроля; приложение его не читает. */
@Serializable
class PhotoControlSubmitResponse
