package ru.torreza.blackgroup.greeenway.ui.main

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Переключает на вкладку профиля и открывает полученный раздел, если экран не заблокирован. */
internal class ProfileSectionCollector(
    private val locked: Boolean,
    private val selectedTab: MutableState<MainTab>,
    private val profileSection: MutableState<String>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (locked) return
        selectedTab.value = MainTab.PROFILE
        // The tab switches before the section is set, and the value is stored as received, even
        // when empty.
        profileSection.value = value
    }
}
