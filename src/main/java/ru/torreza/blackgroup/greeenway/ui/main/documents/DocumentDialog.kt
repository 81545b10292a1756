package ru.torreza.blackgroup.greeenway.ui.main.documents

import ru.torreza.blackgroup.greeenway.core.documents.DeadlineMessage

/**
 * Диалог напоминания о сроке документа. [keys] — ключи связанных документов.
 */
data class DocumentDialog(
    val message: DeadlineMessage,
    val section: String,
    val keys: List<String>,
)
