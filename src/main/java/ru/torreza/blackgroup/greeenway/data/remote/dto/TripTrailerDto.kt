package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Прицеп в данных рейса; приложение его полей пока не читает. */
@Serializable
class TripTrailerDto
