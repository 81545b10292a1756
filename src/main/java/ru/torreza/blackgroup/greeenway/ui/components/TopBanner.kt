/*
 * Renders an optional one-line colored strip at the top of the screen, with colors and icon chosen
 * by BannerType; a null TopBannerData renders nothing. When onClick is set, the whole surface is
 * clickable, the row uses the taller tappable height and a trailing arrow appears. The two heights
 * are public values that apply below the status-bar inset.
 */
package ru.torreza.blackgroup.greeenway.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForwardIos
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * TopBanner picks both the color pair and the icon with an exhaustive when over this enum, so a
 * new entry needs a branch in each.
 */
enum class BannerType { ERROR, WARNING, INFO }

/** Баннер вверху экрана; с [onClick] он нажимается и ведёт в нужный раздел. */
class TopBannerData(
    val type: BannerType,
    val text: String,
    val onClick: (() -> Unit)? = null,
)

/** Высота полосы баннера под статус-баром; нажимаемый выше — под размер пальца. */
val topBannerHeight: Dp = 36.dp
/**
 * Used instead of topBannerHeight whenever onClick is non-null; the banner's full height is the
 * status-bar inset plus one of these two values.
 */
val topBannerHeightTappable: Dp = 48.dp

@Composable
fun TopBanner(data: TopBannerData?, modifier: Modifier = Modifier) {
    // A null banner composes nothing and returns before any color or layout work.
    data ?: return
    val (bg, fg) = when (data.type) {
        BannerType.ERROR -> MaterialTheme.colorScheme.error to MaterialTheme.colorScheme.onError
        // WARNING uses fixed colors, so unlike ERROR and INFO it does not follow the theme's color
        // scheme.
        BannerType.WARNING -> Color(0xFFFFB300) to Color(0xFF231A00)
        BannerType.INFO -> MaterialTheme.colorScheme.primary to MaterialTheme.colorScheme.onPrimary
    }
    // Copied to a local so the null checks below smart-cast it, both for Modifier.clickable and
    // for the height and arrow choices.
    val onClick = data.onClick
    Surface(
        modifier = modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        color = bg,
        contentColor = fg,
    ) {
        // The status-bar padding sits inside the Surface, so the banner color fills behind the
        // status bar while the icon and text sit below it.
        Row(
            Modifier
                .statusBarsPadding()
                .height(if (onClick != null) topBannerHeightTappable else topBannerHeight)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val icon = when (data.type) {
                BannerType.ERROR -> Icons.Rounded.ErrorOutline
                BannerType.WARNING -> Icons.Rounded.WarningAmber
                BannerType.INFO -> Icons.Rounded.Info
            }
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text all width left after the icons, keeping the arrow at the
            // right edge; longer text is cut to one line with an ellipsis.
            Text(
                data.text,
                modifier = Modifier.weight(1f),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (onClick != null) {
                Icon(Icons.AutoMirrored.Rounded.ArrowForwardIos, contentDescription = null, modifier = Modifier.size(14.dp))
            }
        }
    }
}
