package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Лимиты подписки; приложение их полей пока не читает. */
@Serializable
class SubscriptionLimitsDto
