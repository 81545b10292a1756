/*
 * Fixed set of main-screen tabs, each with its icon and label. MainScreen branches over all five
 * exhaustively, so a new entry needs a branch there; WAYBILL is the tab it selects first.
 */
package ru.torreza.blackgroup.greeenway.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.MedicalServices
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** Вкладки главного экрана; «Путёвка» — центральная кнопка нижнего бара. */
enum class MainTab(val icon: ImageVector, val title: String) {
    MED_POINTS(Icons.Rounded.MedicalServices, "Медпункты"),
    WALLET(Icons.Rounded.AccountBalanceWallet, "Кошелёк"),
    WAYBILL(Icons.Rounded.Description, "Путёвка"),
    SETTINGS(Icons.Rounded.Settings, "Настройки"),
    PROFILE(Icons.Rounded.Person, "Профиль"),
}
