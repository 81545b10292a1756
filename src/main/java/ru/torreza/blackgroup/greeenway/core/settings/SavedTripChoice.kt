package ru.torreza.blackgroup.greeenway.core.settings

/** Сохранённые выборы поездки: вид транспорта и/или вид сообщения. */
data class SavedTripChoice(val transportKind: String?, val messageKind: String?)
