package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Настройки формирования ЭПЛ; приложение их полей пока не читает. */
@Serializable
class EplFormationDto
