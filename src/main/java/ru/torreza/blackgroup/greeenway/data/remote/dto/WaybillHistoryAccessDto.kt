package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Доступ к истории путевых листов; приложение его полей пока не читает. */
@Serializable
class WaybillHistoryAccessDto
