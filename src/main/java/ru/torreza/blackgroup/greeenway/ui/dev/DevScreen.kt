/*
 * Lists the debug UI modes. Each mode has a string id, a title, a description and an optional push
 * value. byId looks a mode up by its id.
 */
package ru.torreza.blackgroup.greeenway.ui.dev

/** Режимы отладочного UI. */
enum class DevScreen(val id: String, val title: String, val description: String, val push: String? = null) {
    TECH_EXAM("tech", "Фотоконтроль (ДТО)", "Съёмка 5 ракурсов, проверка снимков, пробег"),
    MED_EXAM("med", "Медосмотр (ДМО)", "Видео, ключевые кадры приборов, жалобы"),
    FULL_PROCEDURE("procedure", "Полная процедура", "ДМО, затем ДТО, как при получении ПЛ");

    companion object {
        /**
         * Returns null for a null id or an id that matches no entry. The three shown ids differ,
         * so at most one entry can match.
         */
        fun byId(id: String?): DevScreen? = entries.find { it.id == id }
    }
}
