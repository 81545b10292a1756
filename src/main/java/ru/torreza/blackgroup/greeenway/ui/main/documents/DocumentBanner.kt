package ru.torreza.blackgroup.greeenway.ui.main.documents

import ru.torreza.blackgroup.greeenway.core.documents.DeadlineMessage

/** Баннер с сообщением о сроке документа. */
data class DocumentBanner(
    val message: DeadlineMessage,
    /** Раздел документов. */
    val section: String,
)
