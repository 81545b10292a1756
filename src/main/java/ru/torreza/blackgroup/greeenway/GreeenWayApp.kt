package ru.torreza.blackgroup.greeenway

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.torreza.blackgroup.greeenway.ui.RootScreen
import ru.torreza.blackgroup.greeenway.ui.dev.DevSandboxLayer

/** Интерфейс приложения: корневой экран и поверх него песочница экранов для разработки. */
@Composable
fun GreeenWayApp() {
    Box(Modifier.fillMaxSize()) {
        RootScreen()
        DevSandboxLayer()
    }
}
