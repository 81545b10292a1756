package ru.torreza.blackgroup.greeenway.ui.main.waybill

import androidx.compose.ui.graphics.vector.ImageVector
import ru.torreza.blackgroup.greeenway.data.remote.dto.PendingReturnDto

/** Внешний вид блока экрана — заголовок + описание + доп. действия. */
private data class WaybillBlockUi(
    val icon: ImageVector,
    val title: String,
    val description: String,
    /** Показать «Повторить». */
    val showRetry: Boolean = false,
    /** Показать точки. */
    val showPoints: Boolean = false,
    /** Показать кнопку «Связаться с поддержкой». */
    val showSupport: Boolean = false,
    /** Незавершённый возврат ПЛ, если есть. */
    val pendingReturn: PendingReturnDto? = null,
    /** Показать переход в ПРТО. */
    val openPrto: Boolean = false,
)
