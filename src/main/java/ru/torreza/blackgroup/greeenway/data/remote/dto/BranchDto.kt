package ru.torreza.blackgroup.greeenway.data.remote.dto

import kotlinx.serialization.Serializable

/** Филиал водителя; приложение его полей пока не читает. */
@Serializable
class BranchDto
