/*
 * Sets the current profile sub-screen to the one prtoBack holds; prtoBack itself is left
 * unchanged.
 */
package ru.torreza.blackgroup.greeenway.ui.main.profile

import androidx.compose.runtime.MutableState

internal fun profileTabRestorePrtoBack(
    subScreen: MutableState<ProfileSubScreen>,
    prtoBack: MutableState<ProfileSubScreen>,
) {
    subScreen.value = prtoBack.value
}
