/*
 * After a 0.5 s hold, plays a one-second vibration of rising strength, then calls onOpenDev after
 * a further second.
 */
package ru.torreza.blackgroup.greeenway.ui.main.profile

import android.os.VibrationEffect
import android.os.Vibrator
import kotlinx.coroutines.delay

internal suspend fun rampJob(vibrator: Vibrator?, onOpenDev: () -> Unit) {
    delay(500L)
    val count = 10
    val interval = 100
    val timings = LongArray(count) { interval.toLong() }
    // Amplitude rises linearly from 1 to 255 over the waveform
    val amplitudes = IntArray(count) { i ->
        (1f + i * 254f / (count - 1)).toInt().coerceIn(1, 255)
    }
    // Repeat index -1 plays the ten 100 ms steps once without looping.
    vibrator?.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1))
    delay(1000L)
    onOpenDev()
}
