package ru.torreza.blackgroup.greeenway.core.documents

import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse

/** Текст напоминания о сроке документа: заголовок и пояснение. */
data class DeadlineMessage(
    val title: String,
    val body: String,
)

/** Сроки всех документов водителя и его ТС из /me. */
fun MeResponse.allDeadlines(): List<DocumentDeadline> = allDeadlines(this)
