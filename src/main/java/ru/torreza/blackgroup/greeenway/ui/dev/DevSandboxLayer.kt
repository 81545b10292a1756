/*
 * Draws the dev sandbox over the app: DevSandboxLayer reads DevSandbox state and shows either a
 * menu of DevScreen entries or one procedure flow. Picking an entry calls DevSandbox.show, which
 * re-keys the layer. The flow's submits go through fakeSubmit, which reports progress over about
 * two seconds and fails when the menu switch has set failSubmit. Solving a flow returns to the
 * menu.
 */
package ru.torreza.blackgroup.greeenway.ui.dev

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.torreza.blackgroup.greeenway.data.remote.dto.MileagePolicyDto
import ru.torreza.blackgroup.greeenway.ui.components.isDevBuild
import ru.torreza.blackgroup.greeenway.ui.procedure.ProcedureHost
import ru.torreza.blackgroup.greeenway.ui.procedure.ProcedureMode
import ru.torreza.blackgroup.greeenway.ui.procedure.ProcedureScaffold

@Composable
fun DevSandboxLayer() {
    if (!isDevBuild()) return
    if (!DevSandbox.open) return
    val screen = DevSandbox.screen
    // Keying on launchId as well as screen throws away the previous composition, with its
    // remembered state, on every show call, so reopening the same screen starts fresh.
    key(DevSandbox.launchId, screen) {
        if (screen == null) {
            // Back is intercepted only in the menu, where it closes the whole sandbox.
            BackHandler(onBack = DevSandbox::close)
            DevSandboxMenu()
        } else {
            // Exiting a screen brings back the menu instead of closing, because show(null) keeps
            // open true and bumps launchId.
            DevScreenContent(screen = screen, onExit = { DevSandbox.show(null) })
        }
    }
}

@Composable
private fun DevScreenContent(screen: DevScreen, onExit: () -> Unit) {
    // The when maps each DevScreen to a ProcedureMode and must be exhaustive, so a new DevScreen
    // entry fails to compile until it gets a branch here.
    val mode = when (screen) {
        DevScreen.TECH_EXAM -> ProcedureMode.TECH_ONLY
        DevScreen.MED_EXAM -> ProcedureMode.MED_ONLY
        DevScreen.FULL_PROCEDURE -> ProcedureMode.FULL
    }
    // Synthetic mileage policy for the sandbox.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Both review submissions ignore their first argument and use fakeSubmit; solving either
        // exam leaves through onExit.
        ProcedureHost(
            onSubmitMedReview = { _, onProgress -> fakeSubmit(onProgress) },
            onSubmitTechReview = { _, onProgress -> fakeSubmit(onProgress) },
            onTechExit = onExit,
            onMedExit = onExit,
            mode = mode,
            mileagePolicy = MileagePolicyDto(maxMileage = 125000)
        )
    }
}

/**
 * Progress comes in 20 steps of 100 ms: i = 0 gives 0.05 and i = 19 gives exactly 1.0. failSubmit
 * is read only after the last step, so flipping it during the delays still counts.
 */
private suspend fun fakeSubmit(onProgress: (Float) -> Unit): Result<Unit> {
    val steps = 20
    repeat(steps) { i ->
        delay(100)
        onProgress((i + 1).toFloat() / steps)
    }
    return if (DevSandbox.failSubmit) {
        Result.failure(IllegalStateException("Песочница: имитация ошибки отправки"))
    } else {
        Result.success(Unit)
    }
}

@Composable
private fun DevSandboxMenu() {
    ProcedureScaffold(
        title = "Песочница экранов",
        onBack = DevSandbox::close
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "Имитировать ошибку отправки",
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.weight(1f)
                    )
                    // The switch writes straight into DevSandbox.failSubmit, which keeps its value
                    // across screens because it lives in the object.
                    Switch(checked = DevSandbox.failSubmit, onCheckedChange = { DevSandbox.failSubmit = it })
                }
            }
            items(DevScreen.entries) { screen ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(screen.title, style = MaterialTheme.typography.titleMedium)
                            // The push line appears only for entries whose push is non-null.
                            screen.push?.let {
                                Text(
                                    "Тестовый push: $it",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                        Button(onClick = { DevSandbox.show(screen) }) { Text("Открыть") }
                    }
                }
            }
        }
    }
}
