package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Публичная проверка; приложение её полей пока не читает. */
@Serializable
class PublicCheckDto
