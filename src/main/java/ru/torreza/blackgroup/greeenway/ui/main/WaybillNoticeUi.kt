package ru.torreza.blackgroup.greeenway.ui.main

/**
 * Уведомление по путевому листу: заголовок, текст и флаги дополнительных действий.
 */
private data class WaybillNoticeUi(
    val title: String,
    val message: String,
    val offerSubscription: Boolean = false,
    val reopenTrip: Boolean = false,
)
