package ru.torreza.blackgroup.greeenway.ui.main.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ItemsContent(
  private val items: List<HistoryRow>,
) : @Composable (LazyItemScope.(Int) -> Unit) {
  @Composable
  override fun invoke(scope: LazyItemScope, it: Int) {
    // Index must lie within items; day headers and operations share this one list.
    when (val row = items[it]) {
      is HistoryRow.Header -> DayHeader(row.label)
      is HistoryRow.Op -> OperationRow(row.op)
    }
  }
}
