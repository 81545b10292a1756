package ru.torreza.blackgroup.greeenway.ui.main

import androidx.compose.runtime.MutableState
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse
import ru.torreza.blackgroup.greeenway.ui.main.waybill.AttemptKind

internal class BeginAttemptPurchaseAction(
    private val me: MeResponse,
    private val attemptPurchase: MutableState<AttemptPurchaseUi?>,
) {
    /**
     * Binds the MeResponse and attemptPurchase state once, so callers only supply the attempt
     * kind.
     */
    operator fun invoke(kind: AttemptKind) =
        beginAttemptPurchase(me, attemptPurchase, kind)
}
