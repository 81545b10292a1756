package ru.torreza.blackgroup.greeenway.ui.main

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Переключает на вкладку профиля и открывает уведомления, если экран не заблокирован. */
internal class MainTabCollector(
    private val locked: Boolean,
    private val selectedTab: MutableState<MainTab>,
    private val openNotifications: MutableState<Boolean>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // locked is fixed at construction, so while it is true every emission is ignored.
        if (locked) return
        selectedTab.value = MainTab.PROFILE
        openNotifications.value = true
    }
}
