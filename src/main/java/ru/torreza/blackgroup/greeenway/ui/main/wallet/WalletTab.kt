/*
 * Draws the wallet tab: a balance card with a top-up button, an entry that opens the subscription
 * screen, and an entry for operation history. History opens in place, switched on by a saveable
 * flag, and system back closes it again. The tab and the history screen share one
 * BalanceViewModel. HistoryScreen groups operations under day headers with historyRows and asks
 * for more pages from a scroll listener when the user nears the end.
 */
package ru.torreza.blackgroup.greeenway.ui.main.wallet

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForwardIos
import androidx.compose.material.icons.rounded.CardMembership
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.torreza.blackgroup.greeenway.data.remote.dto.BalanceOperationDto
import ru.torreza.blackgroup.greeenway.data.remote.dto.MeResponse
import ru.torreza.blackgroup.greeenway.ui.components.ScreenHeader
import ru.torreza.blackgroup.greeenway.ui.util.formatMoney

/** Строка истории: заголовок дня или операция. */
sealed class HistoryRow {
    /**
     * A day label placed before that day's operations.
     */
    class Header(val label: String) : HistoryRow()
    class Op(val op: BalanceOperationDto) : HistoryRow()
}

/**
 * A Russian locale, so the header formats write month names in Russian.
 */
private val RU = Locale.forLanguageTag("ru")
private val DAY_FORMAT = DateTimeFormatter.ofPattern("d MMMM", RU)
private val DAY_YEAR_FORMAT = DateTimeFormatter.ofPattern("d MMMM yyyy", RU)
private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm")
private val DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * Parses an ISO timestamp with an offset into the device's default time zone. Text that does not
 * parse gives null.
 */
private fun localTime(iso: String): ZonedDateTime? =
    runCatching { OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()) }.getOrNull()

/** Операции (новые сверху) с заголовком перед первой операцией каждого дня. */
internal fun historyRows(ops: List<BalanceOperationDto>, today: LocalDate = LocalDate.now()): List<HistoryRow> {
    // A header is added whenever a row's label differs from the label of the row before it. For
    // example, two operations today followed by one yesterday give: "Сегодня", op, op, "Вчера",
    // op.
    val rows = mutableListOf<HistoryRow>()
    var lastLabel: String? = null
    for (op in ops) {
        // The date is taken in device local time, so the day boundaries follow the phone's time
        // zone.
        val day = localTime(op.createdAt)?.toLocalDate()
        // The checks run in order: no date, today, yesterday, this year without the year, and
        // otherwise with the year.
        val label = when {
            day == null -> "Без даты"
            day == today -> "Сегодня"
            day == today.minusDays(1) -> "Вчера"
            day.year == today.year -> day.format(DAY_FORMAT)
            else -> day.format(DAY_YEAR_FORMAT)
        }
        if (label != lastLabel) rows += HistoryRow.Header(label)
        lastLabel = label
        rows += HistoryRow.Op(op)
    }
    return rows
}

@Composable
fun DayHeader(label: String) {
    Text(
        label,
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun OperationRow(op: BalanceOperationDto) {
    // The amount text is parsed as a BigDecimal. If it does not parse, it is shown exactly as
    // received.
    val amount = op.amount.toBigDecimalOrNull()
    // Only strictly positive amounts count as income and get the primary color.
    val income = amount != null && amount.signum() > 0
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(op.title ?: "Операция", color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            localTime(op.createdAt)?.let {
                Text(it.format(TIME_FORMAT), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.width(12.dp))
        Text(
            when {
                amount == null -> op.amount
                income -> "+" + formatMoney(amount)
                // Negative amounts are shown as the minus sign "−" followed by the absolute value.
                // For example, -150 is shown as "−" + formatMoney(150). Zero is shown with no
                // sign.
                amount.signum() < 0 -> "−" + formatMoney(amount.negate())
                else -> formatMoney(amount)
            },
            color = if (income) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Кошелёк: баланс с пополнением, подписка (её экран открывает [onOpenSubscription]) и история операций.
 * Пополнение лишь запускает [onTopUp] — оплаты внутри приложения нет.
 */
@Composable
fun WalletTab(
    me: MeResponse,
    onOpenSubscription: () -> Unit,
    onTopUp: () -> Unit,
    modifier: Modifier = Modifier,
    vm: BalanceViewModel = hiltViewModel(),
) {
    // Saveable, so an open history screen stays open after rotation.
    var showHistory by rememberSaveable { mutableStateOf(false) }
    // Because it sits before the history branch, opening or closing history does not run it again.
    // Only a new entry into composition calls load(), which reloads quietly once data has loaded.
    LaunchedEffect(Unit) { vm.load() }
    // Returning early replaces the whole tab with the history screen.
    if (showHistory) {
        BackHandler { showHistory = false }
        HistoryScreen(vm, onBack = { showHistory = false }, modifier)
        return
    }
    // A bottom padding of 110dp is added; the history list uses the same value.
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(top = 12.dp, bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenHeader("Кошелёк", subtitle = "Баланс, подписка и история операций.")
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Баланс", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                // The spinner shows only during a non-quiet first load. A balance that is missing
                // or does not parse shows a dash.
                val balance = vm.balance?.toBigDecimalOrNull()
                when {
                    balance != null -> Text(formatMoney(balance), color = MaterialTheme.colorScheme.onSurface, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                    vm.loading -> WalletTabComposables.smallSpinner()
                    else -> Text("—", color = MaterialTheme.colorScheme.onSurface, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                }
                OutlinedButton(onClick = onTopUp, modifier = Modifier.fillMaxWidth()) { Text("Пополнить") }
            }
        }
        val subscription = me.subscription
        // The subtitle shows the end date when `endAt` parses; otherwise it falls back to the
        // tariffs text.
        WalletEntry(
            Icons.Rounded.CardMembership,
            subscription?.let { "Подписка «${it.name}»" } ?: "Подписка не оформлена",
            subscription?.endAt?.let(::localTime)?.let { "Действует до ${it.format(DATE_FORMAT)}" } ?: "Тарифы и оформление",
            onOpenSubscription,
        )
        // Opens history in place; nothing is loaded here.
        WalletEntry(Icons.Rounded.History, "История операций", "Пополнения и списания по дням") { showHistory = true }
    }
}

@Composable
private fun WalletEntry(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
        // `clickable` comes before `padding`, so the whole padded area responds to taps.
        Row(Modifier.clickable(onClick = onClick).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            Icon(Icons.AutoMirrored.Rounded.ArrowForwardIos, contentDescription = null, modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun HistoryScreen(vm: BalanceViewModel, onBack: () -> Unit, modifier: Modifier) {
    // Read from state, so the screen recomposes when a page arrives.
    val ops = vm.operations
    Column(modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = WalletTabComposables.backIcon)
            Text("История операций", color = MaterialTheme.colorScheme.onBackground, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        val error = vm.error
        // The spinner and the error screen appear only while the list is empty. An error that
        // arrives after operations have loaded is not shown here.
        when {
            ops.isEmpty() && vm.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                WalletTabComposables.smallSpinner()
            }
            ops.isEmpty() && error != null -> Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(error, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
                Spacer(Modifier.height(12.dp))
                OutlinedButton(onClick = vm::retry, content = WalletTabComposables.retryButtonContent)
            }
            ops.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                WalletTabComposables.emptyHistoryText()
            }
            else -> {
                // Rows are rebuilt only when a new operations list arrives. "Today" is fixed at
                // the moment they are computed.
                val rows = remember(ops) { historyRows(ops) }
                val listState = rememberLazyListState()
                // Ближе пяти строк к концу — подгружаем следующую страницу.
                LaunchedEffect(listState, rows.size) {
                    // Restarts whenever the row count changes, so the threshold uses the current
                    // size. For example, with 25 rows, loadMore runs once the last visible index
                    // reaches 20. When nothing is visible, the index counts as 0, so with 5 rows
                    // or fewer loadMore is called at once. Its own guards drop repeated calls.
                    snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
                        .collect { last -> if (last >= rows.size - 5) vm.loadMore() }
                }
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 110.dp),
                ) {
                    // Operations are keyed by their id and headers by "day:" plus their label, so
                    // each row keeps its identity as pages are appended.
                    val key: (Any?) -> Any = { row -> if (row is HistoryRow.Op) row.op.id else "day:" + (row as HistoryRow.Header).label }
                    items(
                        count = rows.size,
                        key = ItemsKeyAt(key, rows),
                        contentType = ItemsContentTypeAt(ItemsDefaultContentType, rows),
                    ) {
                        // Index must lie within items; day headers and operations share this one list.
                        when (val row = rows[it]) {
                            is HistoryRow.Header -> DayHeader(row.label)
                            is HistoryRow.Op -> OperationRow(row.op)
                        }
                    }
                    // A loading footer is shown while the next page is being fetched.
                    if (vm.loadingMore) item(content = WalletTabComposables.loadingMoreItem)
                    // Retrying here calls loadMore again with the cursor it still holds.
                    vm.pageError?.let { message ->
                        item {
                            Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                                TextButton(onClick = vm::loadMore, content = WalletTabComposables.loadMoreRetryButtonContent)
                            }
                        }
                    }
                }
            }
        }
    }
}
