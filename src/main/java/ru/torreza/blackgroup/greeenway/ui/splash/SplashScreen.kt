/*
 * Static centered splash with the brand logo, the app name and a small indeterminate spinner; it
 * has no state or callbacks.
 */
package ru.torreza.blackgroup.greeenway.ui.splash

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.torreza.blackgroup.greeenway.ui.components.BrandLogo

/** Заставка, пока приложение решает, какой экран показать. */
@Composable
fun SplashScreen() {
    // Arrangement.Center with fillMaxSize stacks the items as one group in the middle of the
    // screen.
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BrandLogo(size = 88.dp)
        Spacer(Modifier.height(16.dp))
        Text("GreenWay", color = MaterialTheme.colorScheme.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(28.dp))
        // The spinner is indeterminate because no progress value is passed.
        CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 3.dp)
    }
}
