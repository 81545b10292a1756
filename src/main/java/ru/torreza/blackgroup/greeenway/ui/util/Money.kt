/*
 * Formats a BigDecimal as a ruble amount, keeping kopecks only when the value has a fractional
 * part.
 */
package ru.torreza.blackgroup.greeenway.ui.util

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

/** Сумма в рублях: «15 000 ₽», с копейками только когда они есть — «499,50 ₽». */
fun formatMoney(value: BigDecimal): String {
    // A non-breaking space as the grouping separator keeps "15 000 ₽" from wrapping mid-number.
    val symbols = DecimalFormatSymbols().apply { groupingSeparator = '\u00A0'; decimalSeparator = ',' }
    // 15000.00 strips to scale -3, so it takes the integer pattern; 499.5 keeps scale 1, so it
    // takes two decimals and prints "499,50".
    val pattern = if (value.stripTrailingZeros().scale() <= 0) "#,##0" else "#,##0.00"
    return DecimalFormat(pattern, symbols).format(value) + "\u00A0₽"
}
