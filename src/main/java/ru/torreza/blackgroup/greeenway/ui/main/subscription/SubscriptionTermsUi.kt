/*
 * Builds the subscription purchase block from a SubscriptionOptionsDto. It shows either a "not for
 * sale" notice or a price card with tier, balance, term selector, price, per-day rate and
 * discount, then tiles for included inspections and savings, then a call to action. The only local
 * state is the selected term index in TermsPurchaseSection. TermSelector reports taps and drags
 * back through onSelect, and the shortfall, saving and old price are recomputed from the selected
 * term on each composition. Money strings are parsed to BigDecimal, and a value that fails to
 * parse hides its line or falls back to the raw text.
 */
package ru.torreza.blackgroup.greeenway.ui.main.subscription

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.CarRepair
import androidx.compose.material.icons.rounded.MedicalServices
import androidx.compose.material.icons.rounded.Savings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import ru.torreza.blackgroup.greeenway.core.documents.pluralDaysRu
import ru.torreza.blackgroup.greeenway.core.haptic.hapticTap
import ru.torreza.blackgroup.greeenway.data.remote.dto.SubscriptionOptionsDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.SubscriptionTermDto
import ru.torreza.blackgroup.greeenway.ui.components.PrimaryButton
import ru.torreza.blackgroup.greeenway.ui.components.RollingNumber
import ru.torreza.blackgroup.greeenway.ui.theme.LocalIsLightTheme
import ru.torreza.blackgroup.greeenway.ui.util.formatMoney

/**
 * Parses and formats a decimal string in one step; null input or text that is not a number (e.g.
 * "abc") gives null, so callers can drop the line or fall back to the raw string.
 */
internal fun money(raw: String?): String? = raw?.toBigDecimalOrNull()?.let(::formatMoney)

/**
 * Same parse without formatting, used where the value takes part in arithmetic or comparisons.
 */
private fun String?.toMoneyOrNull(): BigDecimal? = this?.toBigDecimalOrNull()

/**
 * Russian plural form by the last digits, e.g. 1 and 21 give one, 3 and 23 give few, 5 and 11 give
 * many; negative n falls to many because Kotlin's % keeps the sign.
 */
private fun plural(n: Int, one: String, few: String, many: String): String = when {
    // The teens check must come first, otherwise 11 would take the "one" form and 12..14 the "few"
    // form.
    n % 100 in 11..14 -> many
    n % 10 == 1 -> one
    n % 10 in 2..4 -> few
    else -> many
}

/** «N день/дня/дней». */
internal fun pluralDays(n: Int): String = pluralDaysRu(n.toLong())

/**
 * Returns only the noun phrase without the count, e.g. packageLabel(3, tech = true) gives
 * "техосмотра в пакете"; StatTile shows the number separately above it.
 */
internal fun packageLabel(n: Int, tech: Boolean): String {
    val noun = if (tech) plural(n, "техосмотр", "техосмотра", "техосмотров")
    else plural(n, "медосмотр", "медосмотра", "медосмотров")
    return "$noun в пакете"
}

/**
 * Saving is the one-time price times days minus the term price, e.g. 500 × 30 = 15000 against a
 * term price of 12000 gives 3000; either price failing to parse gives null.
 */
internal fun oneTimeSaving(term: SubscriptionTermDto, oneTimePrice: String?): BigDecimal? {
    val price = oneTimePrice.toMoneyOrNull() ?: return null
    val total = price * BigDecimal(term.days)
    val paid = term.price.toMoneyOrNull() ?: return null
    val diff = total - paid
    // A zero or negative difference also becomes null, so the savings tile is hidden when the
    // subscription is not cheaper.
    return diff.takeIf { it > BigDecimal.ZERO }
}

/**
 * Depends only on the one-time price, so this line can appear even when oneTimeSaving returns
 * null; e.g. 30 days at 500 gives "30 × 500 = 15000" with both sums formatted by formatMoney.
 */
internal fun oneTimeTotalLine(term: SubscriptionTermDto, oneTimePrice: String?): String? {
    val price = oneTimePrice.toMoneyOrNull() ?: return null
    val total = price * BigDecimal(term.days)
    return "Разовой оплатой: ${term.days} × ${formatMoney(price)} = ${formatMoney(total)}"
}

/**
 * Emits its children straight into the caller's layout with no wrapping container; onBuy receives
 * the currently selected term, and purchasing only drives the loading state of the buy button.
 */
@Composable
fun TermsPurchaseSection(
    options: SubscriptionOptionsDto,
    purchasing: Boolean,
    onBuy: (SubscriptionTermDto) -> Unit,
    onTopUp: () -> Unit,
    onLater: () -> Unit,
) {
    val terms = options.terms
    // After this early return the rest of the function relies on a non-null tier and at least one
    // term.
    if (options.tier == null || terms.isEmpty()) {
        Text(
            text = "Подписка для вашего парка сейчас не продаётся. Обратитесь к менеджеру парка.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        return
    }

    val view = LocalView.current
    // Start with the last term; rememberSaveable keeps the selection across
    // configuration changes.
    val defaultIndex = terms.lastIndex
    // The key is terms.size, so a change in the number of terms discards the saved index and
    // starts again from the last term.
    var selectedIndex by rememberSaveable(terms.size) { mutableIntStateOf(defaultIndex) }
    // The clamp keeps the lookup inside the current list whatever index the state holds.
    val term = terms[selectedIndex.coerceIn(0, terms.lastIndex)]

    val priceDec = term.price.toMoneyOrNull()
    val balanceDec = options.balance.toMoneyOrNull()
    // A shortfall exists only when both values parse and the balance is strictly lower, e.g. price
    // 12000 and balance 9500 give 2500; an equal balance or an unparseable value leaves it null
    // and the buy button is shown.
    val shortfall =
        if (priceDec != null && balanceDec != null && balanceDec < priceDec) priceDec - balanceDec else null

    val oneTime = options.oneTime
    val saving = oneTimeSaving(term, oneTime?.price)

    // ── Price hero card ─────────────────────────────────────────────────────────
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Тариф «${options.tier.name}»",
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.primaryContainer, CircleShape)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.weight(1f))
                // The balance label is shown only when the balance parses as a number.
                money(options.balance)?.let { bal ->
                    Text(
                        text = "Баланс ",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                    Text(
                        text = bal,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            Spacer(Modifier.height(18.dp))
            Text(
                "Срок подписки",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(8.dp))

            // The segmented selector appears only for two or more terms; a single term is shown as
            // a plain day count.
            if (terms.size > 1) {
                TermSelector(
                    terms = terms,
                    selectedIndex = selectedIndex,
                    onSelect = { i ->
                        if (i != selectedIndex) {
                            // Drag events call onSelect repeatedly, so the equality check above
                            // makes the haptic tap and the state write happen only when the
                            // segment actually changes.
                            hapticTap(view)
                            selectedIndex = i
                        }
                    },
                )
            } else {
                Text(
                    text = pluralDays(term.days),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            Spacer(Modifier.height(20.dp))
            // Big price (rolling) with the crossed-out old price inline.
            Row(verticalAlignment = Alignment.Bottom) {
                // RollingNumber takes both the display text and a numeric value; an unparseable
                // price falls back to the raw string with a ruble sign and a value of 0.0.
                RollingNumber(
                    text = money(term.price) ?: "${term.price} ₽",
                    value = priceDec?.toDouble() ?: 0.0,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // The crossed-out base price needs a non-null discount and a parseable priceBase;
                // unlike the chip below, it does not check that the discount is positive.
                val oldPrice = money(term.priceBase)?.takeIf { term.discount != null }
                if (oldPrice != null) {
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = oldPrice,
                        modifier = Modifier.padding(bottom = 6.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 15.sp,
                        textDecoration = TextDecoration.LineThrough,
                    )
                }
            }

            // Per-day rate + period on one quiet line.
            val perDay = money(term.pricePerDay)?.let { "$it в день" }
            // listOfNotNull drops a missing per-day rate, leaving only the day count without a
            // separator.
            Text(
                text = listOfNotNull(perDay, pluralDays(term.days)).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )

            // The chip is shown only for a discount that parses and is greater than zero.
            term.discount?.toMoneyOrNull()?.takeIf { it > BigDecimal.ZERO }?.let { discount ->
                Spacer(Modifier.height(10.dp))
                DiscountChip(text = "Скидка ${formatMoney(discount)}")
            }
        }
    }

    Spacer(Modifier.height(10.dp))

    // ── Included inspections + savings vs one-time payment ──────────────────────
    // IntrinsicSize.Max with fillMaxHeight makes all tiles as tall as the tallest one.
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        StatTile(
            icon = Icons.Rounded.MedicalServices,
            value = "${term.medTotal}",
            numeric = term.medTotal.toDouble(),
            label = packageLabel(term.medTotal, tech = false),
            modifier = Modifier.weight(1f).fillMaxHeight(),
        )
        // The tech tile is left out for tiers with unlimited tech inspections; weight(1f) splits
        // the row evenly among one to three tiles.
        if (!options.tier.techUnlimited) {
            StatTile(
                icon = Icons.Rounded.CarRepair,
                value = "${term.techTotal}",
                numeric = term.techTotal.toDouble(),
                label = packageLabel(term.techTotal, tech = true),
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
        }
        saving?.let {
            StatTile(
                icon = Icons.Rounded.Savings,
                value = formatMoney(it),
                numeric = it.toDouble(),
                label = "выгода к разовой оплате",
                modifier = Modifier.weight(1f).fillMaxHeight(),
                highlighted = true,
            )
        }
    }
    // Shown whenever the one-time price parses, independent of whether a saving tile appeared.
    oneTimeTotalLine(term, oneTime?.price)?.let { line ->
        Spacer(Modifier.height(8.dp))
        Text(
            text = line,
            modifier = Modifier.padding(horizontal = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }

    Spacer(Modifier.height(16.dp))

    // ── CTA ─────────────────────────────────────────────────────────────────────
    if (shortfall != null) {
        // In the shortfall branch the user is offered a top-up for exactly the missing sum or a
        // later option; the buy button, and with it the purchasing flag, is not shown.
        ShortfallNote(shortBy = shortfall)
        Spacer(Modifier.height(12.dp))
        PrimaryButton("Пополнить на ${formatMoney(shortfall)}", onClick = onTopUp)
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = onLater,
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) {
            Text("Позже", fontSize = 16.sp, fontWeight = FontWeight.Medium)
        }
    } else {
        // The label falls back to the raw price string; the onClick lambda captures the term
        // selected at this composition.
        PrimaryButton(
            text = "Оформить за ${money(term.price) ?: term.price}",
            loading = purchasing,
            onClick = { onBuy(term) },
        )
    }
}

/**
 * Draws a segmented track with equal-width segments and an animated thumb under the selected one;
 * selection happens by tap or by dragging across the track.
 */
@Composable
private fun TermSelector(
    terms: List<SubscriptionTermDto>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
) {
    // rememberUpdatedState lets the gesture handler call the latest onSelect
    // without restarting the pointer input.
    val onSelectState = rememberUpdatedState(onSelect)

    // Track and thumb colours swap between light and dark themes so the thumb stays
    // distinguishable from the track.
    val isLight = LocalIsLightTheme.current
    val trackBg = if (isLight) MaterialTheme.colorScheme.surfaceVariant
        else MaterialTheme.colorScheme.background
    val thumbBg = if (isLight) MaterialTheme.colorScheme.surface
        else MaterialTheme.colorScheme.surfaceVariant

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(trackBg, CircleShape)
            .padding(3.dp)
            // Dragging across the track selects the segment under the finger.
            .pointerInput(terms.size) {
                // The pointerInput key is terms.size, so the gesture detector restarts when the
                // segment count changes.
                detectHorizontalDragGestures { change, _ ->
                    val n = terms.size
                    // Maps the finger's x to a segment by fraction of the width, e.g. with 3 terms
                    // on a 300 px track x = 210 gives 0.7 × 3 = 2.1, so index 2.
                    val frac = change.position.x / size.width.toFloat()
                    // The clamp covers fingers dragged past either end, where the fraction drops
                    // below 0 or reaches 1 and above.
                    onSelectState.value((frac * n).toInt().coerceIn(0, n - 1))
                }
            },
    ) {
        // The thumb offset is the segment width times the index, e.g. maxWidth 300.dp with 3 terms
        // gives 100.dp segments and index 2 moves the thumb to 200.dp; the spring animates between
        // these targets.
        val segW = maxWidth / terms.size
        val thumbX by animateDpAsState(
            targetValue = segW * selectedIndex,
            animationSpec = spring(dampingRatio = 0.72f, stiffness = 400f),
            label = "term-thumb",
        )
        // Sliding "pill" thumb behind the row.
        Box(
            modifier = Modifier
                .offset(x = thumbX)
                .width(segW)
                .fillMaxHeight()
                .shadow(2.dp, CircleShape)
                .background(thumbBg, CircleShape),
        )
        // Drawn after the thumb Box so the labels sit on top of it; weight(1f) gives each segment
        // the same width as segW, keeping labels aligned with the thumb.
        Row(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(),
            verticalAlignment = Alignment.Top,
        ) {
            terms.forEachIndexed { index, term ->
                val isSelected = index == selectedIndex
                val interaction = remember { MutableInteractionSource() }
                // Remembered per index, and it reads onSelectState.value when clicked, so a tap
                // always reaches the latest callback.
                val tapSelect = remember(onSelectState, index) { { onSelectState.value(index) } }
                // The ripple is disabled with indication = null; the sliding thumb is the only
                // visual feedback for a tap.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(CircleShape)
                        .clickable(interactionSource = interaction, indication = null, onClick = tapSelect),
                    contentAlignment = Alignment.Center,
                ) {
                    // Only the selected segment shows the unit suffix.
                    val label = if (isSelected) "${term.days} дн." else "${term.days}"
                    Text(
                        text = label,
                        color = if (isSelected) MaterialTheme.colorScheme.onSurface
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Height comes from the caller's modifier, which lets the row match all tiles to the tallest;
 * highlighted switches both container and text colours to the primary-container pair.
 */
@Composable
private fun StatTile(
    icon: ImageVector,
    value: String,
    numeric: Double,
    label: String,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = if (highlighted) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(8.dp))
            // value is the text shown and numeric is the number RollingNumber receives; callers
            // pass the same quantity in both forms.
            RollingNumber(
                text = value,
                value = numeric,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = if (highlighted) MaterialTheme.colorScheme.onPrimaryContainer
                else MaterialTheme.colorScheme.onSurface,
            )
            Text(
                text = label,
                color = if (highlighted) MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.75f)
                else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 15.sp,
            )
        }
    }
}

/**
 * Warning strip on the error-container colour with the formatted missing sum; the icon is
 * decorative and has no content description.
 */
@Composable
private fun ShortfallNote(shortBy: BigDecimal) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.errorContainer, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Rounded.AccountBalanceWallet,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.error,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = "Не хватает ${formatMoney(shortBy)} на балансе",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
    }
}

/**
 * Pill-shaped label on the tertiary-container colour, used for the discount amount.
 */
@Composable
private fun DiscountChip(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .background(MaterialTheme.colorScheme.tertiaryContainer, CircleShape)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onTertiaryContainer,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
