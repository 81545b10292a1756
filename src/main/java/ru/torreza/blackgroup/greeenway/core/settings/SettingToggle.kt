package ru.torreza.blackgroup.greeenway.core.settings

/**
 * Переключатели настроек приложения. [storageKey] — стабильный строковый ключ,
 * под которым значение лежит в DataStore; [default] — значение до первого сохранения.
 */
enum class SettingToggle(val storageKey: String, val default: Boolean) {
    // Общие
    NOTIF_SOUND("notif_sound", true),
    // Системные уведомления
    NOTIF_SYSTEM("notif_system", true),
    NOTIF_SYS_VERIFICATION("notif_sys_verification", true),
    NOTIF_SYS_INSPECTION("notif_sys_inspection", true),
    // Пользовательские уведомления
    NOTIF_USER("notif_user", true),
    NOTIF_USER_EPL("notif_user_epl", true),
    NOTIF_USER_WAYBILL("notif_user_waybill", true),
    NOTIF_USER_SUBSCRIPTION("notif_user_subscription", true),
    NOTIF_USER_DOCUMENTS("notif_user_documents", true),
    // Интерфейс
    UI_LIGHT_THEME("ui_light_theme", true),
    UI_MENU_GLOW("ui_menu_glow", true);

    companion object {
        /**
         * Fresh map on each call, holding every entry with its declared default.
         */
        fun defaults(): Map<SettingToggle, Boolean> = entries.associateWith { it.default }
    }
}
