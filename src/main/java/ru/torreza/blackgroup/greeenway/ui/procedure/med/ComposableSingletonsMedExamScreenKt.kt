package ru.torreza.blackgroup.greeenway.ui.procedure.med

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Composable singleton lambdas for [MedExamScreen]: lambdas without captures,
 * created once and shared.
 */
public object ComposableSingletonsMedExamScreenKt {
    /**
     * A null bitmap draws a same-size Spacer, so the layout keeps its footprint. Crop fills the
     * whole area and trims the edges when aspect ratios differ.
     */
    internal val `lambda-1`: @Composable (Bitmap?) -> Unit = { bitmap ->
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                alpha = 1.0f,
                colorFilter = null,
                filterQuality = DrawScope.DefaultFilterQuality,
            )
        } else {
            Spacer(
                Modifier.fillMaxSize()
            )
        }
    }

    /**
     * The text changes with the animated state. The scope receiver is not used.
     */
    internal val `lambda-2`: @Composable AnimatedContentScope.(String) -> Unit = { label ->
        Text(label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}
