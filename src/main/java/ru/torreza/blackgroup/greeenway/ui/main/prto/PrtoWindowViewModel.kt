package ru.torreza.blackgroup.greeenway.ui.main.prto

import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoAddressDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoTimeRangeDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.PrtoWindowDto

// Последнее назначенное окно: сначала «на рассмотрении», без него — рабочее.
fun PrtoWindowDto.lastWindow(): PrtoTimeRangeDto? =
    pendingWindow?.let { PrtoTimeRangeDto(it.start, it.end) } ?: window

// Аналогично [lastWindow] — берём последний назначенный адрес.
fun PrtoWindowDto.lastAddress(): PrtoAddressDto? =
    pendingAddress?.let { PrtoAddressDto(it.text, it.latitude, it.longitude) } ?: address
