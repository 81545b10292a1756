package ru.torreza.blackgroup.greeenway.core.haptic

import android.view.HapticFeedbackConstants
import android.view.View

/** Короткий тактильный отклик на нажатие (по системной настройке вибрации при касании). */
fun hapticTap(view: View) {
    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
}
