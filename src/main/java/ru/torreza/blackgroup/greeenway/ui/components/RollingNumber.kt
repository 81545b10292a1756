/*
 * Draws a string one character at a time, and a character that changes rolls vertically into
 * place. The previous numeric value is kept across recompositions, so comparing it with the new
 * value picks the roll direction. Each character slot is keyed from the right, and its own
 * AnimatedContent animates only when that slot's character changes.
 */
package ru.torreza.blackgroup.greeenway.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

@Composable
fun RollingNumber(
    text: String,
    value: Double,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight? = null,
    color: Color = Color.Unspecified
) {
    // Seeded with the first value, so the first composition compares equal and counts as
    // increasing.
    val previousValue = remember { mutableDoubleStateOf(value) }
    // This is read before the SideEffect below stores the new value. For example, going from 10.0
    // to 7.5 gives false.
    val increasing = value >= previousValue.doubleValue
    // SideEffect runs only after the composition is applied, so the stored value stays the old one
    // for the comparison above.
    SideEffect {
        previousValue.doubleValue = value
    }

    // clipToBounds hides characters while they slide past the row's edges, and animateContentSize
    // animates the width when the text gets longer or shorter.
    Row(
        modifier = modifier
            .clipToBounds()
            .animateContentSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        val characters = text.toList()
        // For "99" becoming "100", the old keys are 2 and 1 and the new keys are 3, 2 and 1. Both
        // 9s roll to 0, and the leading 1 appears in a new slot with no roll.
        characters.forEachIndexed { index, character ->
            // Keyed from the right so each digit position keeps its animation when the length changes
            key(characters.size - index) {
                // With direction 1, the new character enters from below and the old one leaves
                // upward; -1 reverses this. The fades are shorter than the 320 ms slide.
                AnimatedContent(
                    targetState = character,
                    transitionSpec = {
                        val direction = if (increasing) 1 else -1

                        (
                            slideInVertically(
                                animationSpec = tween(durationMillis = 320)
                            ) { fullHeight -> direction * fullHeight } +
                                fadeIn(
                                    animationSpec = tween(durationMillis = 220),
                                    initialAlpha = 0f
                                )
                            ) togetherWith (
                            slideOutVertically(
                                animationSpec = tween(durationMillis = 320)
                            ) { fullHeight -> -direction * fullHeight } +
                                fadeOut(
                                    animationSpec = tween(durationMillis = 180),
                                    targetAlpha = 0f
                                )
                            ) using SizeTransform(clip = true)
                    },
                    label = "rolling-digit"
                ) { animatedCharacter ->
                    Text(
                        text = animatedCharacter.toString(),
                        fontSize = fontSize,
                        fontWeight = fontWeight,
                        color = color,
                        style = LocalTextStyle.current.copy(
                            fontFeatureSettings = "tnum"
                        )
                    )
                }
            }
        }
    }
}
