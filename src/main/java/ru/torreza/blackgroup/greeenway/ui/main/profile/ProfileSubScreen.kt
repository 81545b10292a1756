/*
 * Names each sub-screen the profile tab can show, LIST first.
 */
package ru.torreza.blackgroup.greeenway.ui.main.profile

internal enum class ProfileSubScreen {
    LIST, PERSONAL, PERSONAL_PHOTOS, VEHICLE, VEHICLE_PHOTOS, PRTO, NOTIFICATIONS, SUPPORT, SUPPORT_CHAT, DEV,
}
