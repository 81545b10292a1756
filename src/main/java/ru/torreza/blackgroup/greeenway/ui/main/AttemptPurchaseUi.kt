package ru.torreza.blackgroup.greeenway.ui.main

import ru.torreza.blackgroup.greeenway.ui.main.waybill.AttemptKind

/**
 * Состояние предложения покупки попытки для путевого листа [waybillId].
 */
internal data class AttemptPurchaseUi(
    val waybillId: String,
    val kind: AttemptKind,
    val price: String?,
    val missing: String?
)
