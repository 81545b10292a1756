/*
 * Holds ready-made composable content lambdas for the wallet tab: retry button labels, spinners in
 * two sizes, an empty-history message and a back arrow icon.
 */
package ru.torreza.blackgroup.greeenway.ui.main.wallet

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Composable lambdas, stabilized by the Compose compiler into per-file singletons for reuse. */
@Suppress("Unused")
internal object WalletTabComposables {
  /**
   * The RowScope receiver lets this be passed straight into a Button content slot.
   */
  val retryButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Повторить")
  }

  /**
   * A fixed 28dp spinner with a 2dp stroke and no wrapper, so the caller positions it.
   */
  val smallSpinner: @Composable () -> Unit = {
    CircularProgressIndicator(
      modifier = Modifier.size(28.dp),
      strokeWidth = 2.dp,
    )
  }

  /**
   * Same label as retryButtonContent, but kept as its own value for the load-more row.
   */
  val loadMoreRetryButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Повторить")
  }

  /**
   * The colour is read from the current MaterialTheme during composition, so it follows theme
   * changes.
   */
  val emptyHistoryText: @Composable () -> Unit = {
    Text(
      text = "Операций пока нет",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      fontSize = 15.sp,
    )
  }

  /**
   * The LazyItemScope receiver fits this into a lazy list item slot; the full-width Box centres a
   * smaller spinner.
   */
  val loadingMoreItem: @Composable LazyItemScope.() -> Unit = {
    Box(
      modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
      contentAlignment = Alignment.Center,
    ) {
      CircularProgressIndicator(
        modifier = Modifier.size(22.dp),
        strokeWidth = 2.dp,
      )
    }
  }

  /**
   * The auto-mirrored arrow flips in right-to-left layouts, and the content description gives
   * screen readers a label.
   */
  val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
      contentDescription = "Назад",
      tint = MaterialTheme.colorScheme.onSurface,
    )
  }
}
