/*
 * Draws a full-width screen header: a 56 dp row holding an optional back button or leading slot, a
 * one-line title with an optional subtitle, and a trailing group of action icons. Each action icon
 * appears only when its callback is non-null. The background decoration is chosen once from the
 * glass flag and the theme's dark state, then applied to the outer column before the status bar
 * inset, so it also paints behind the status bar. Under the title row, a fixed-height gap and a
 * composable slot let callers extend the header downward.
 */
package ru.welberen.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

/**
 * Заголовки экранов: при [glass] — стекло на светлой теме (на тёмной — обычная поверхность со скруглением, без дополнительного «стеклянного» вида).
 */
@Composable
fun GlassScreenHeader(
    title: String,
    onRefresh: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
    onNotifications: (() -> Unit)? = null,
    onSearch: (() -> Unit)? = null,
    onContacts: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null,
    unreadNotifications: Int = 0,
    contactsBadge: Int = 0,
    refreshContentDescription: String = "Обновить",
    subtitle: String? = null,
    glass: Boolean = false,
    leadingContent: (@Composable () -> Unit)? = null,
    leadingContentTitleSpacing: Dp = 8.dp,
    titleStartInset: Dp = 0.dp,
    belowTitleHeight: Dp = 0.dp,
    belowTitleContent: (@Composable () -> Unit)? = null,
) {
    val c = AppTheme.colors
    // Only the bottom corners are rounded, so the header meets the top screen edge flat; the same
    // shape feeds shadow, clip and border so their outlines match.
    val headerShape = RoundedCornerShape(bottomStart = 22.dp, bottomEnd = 22.dp)
    // With glass false the theme is ignored and the surface is painted without clipping; isDark
    // only matters when glass is true.
    val headerDecoration = when {
        !glass -> Modifier.background(c.surface)
        c.isDark -> Modifier
            .clip(headerShape)
            .background(c.surface)
        else ->
            Modifier
                .shadow(
                    elevation = 10.dp,
                    shape = headerShape,
                    ambientColor = Color(0x222AABEE),
                    spotColor = Color(0x222AABEE),
                )
                .clip(headerShape)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(c.glassHeaderTop, c.glassHeaderBottom),
                    ),
                )
                .border(1.dp, c.glassBorder, headerShape)
    }
    // The decoration is applied before statusBarsPadding, so the background fills the status bar
    // area while the children are laid out below it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(headerDecoration)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // SpaceBetween, together with the weighted title area, keeps the action icons pinned to
        // the end of the row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets this area take only the width the action icons leave free, so a long
            // title is ellipsized instead of pushing the icons off screen.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back button replaces the start spacer. Without it, the spacer is 8 dp when a
                // leading slot or inset follows and 12 dp otherwise, so with no back button, slot
                // or inset the title starts 12 dp in.
                if (onBack != null) {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.Filled.ArrowBack,
                            contentDescription = "Назад",
                            tint = blue800,
                        )
                    }
                } else if (leadingContent != null || titleStartInset > 0.dp) {
                    Spacer(modifier = Modifier.padding(start = 8.dp))
                } else {
                    Spacer(modifier = Modifier.padding(start = 12.dp))
                }
                // The leading slot wins over titleStartInset, which is then ignored. For example,
                // no back button, no slot and a 16 dp inset give 8 + 16 = 24 dp before the title.
                if (leadingContent != null) {
                    leadingContent()
                    Spacer(modifier = Modifier.width(leadingContentTitleSpacing))
                } else if (titleStartInset > 0.dp) {
                    Spacer(modifier = Modifier.width(titleStartInset))
                }
                // The end padding keeps a gap between the title text and the first action icon.
                Column(modifier = Modifier.padding(end = 8.dp)) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onBackground,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // isNullOrBlank skips null, empty and whitespace-only subtitles, and the smart
                    // cast lets subtitle be passed as a non-null String.
                    if (!subtitle.isNullOrBlank()) {
                        Text(
                            text = subtitle,
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }

            // The icons always appear in this order from left to right: share, contacts, search,
            // notifications, refresh. Missing callbacks simply close the gap.
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                if (onShare != null) {
                    IconButton(onClick = onShare) {
                        Icon(
                            imageVector = Icons.Filled.Share,
                            contentDescription = "Поделиться",
                            tint = blue800,
                        )
                    }
                }
                // The badge is drawn only for a positive count and shows the raw number, so 0 or a
                // negative value leaves a plain icon and 120 shows as "120".
                if (onContacts != null) {
                    IconButton(onClick = onContacts) {
                        BadgedBox(
                            badge = {
                                if (contactsBadge > 0) {
                                    Badge { Text(contactsBadge.toString()) }
                                }
                            },
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Person,
                                contentDescription = "Контакты",
                                tint = blue800,
                            )
                        }
                    }
                }
                if (onSearch != null) {
                    IconButton(onClick = onSearch) {
                        Icon(
                            imageVector = Icons.Filled.Search,
                            contentDescription = "Поиск",
                            tint = blue800,
                        )
                    }
                }
                // The notifications badge follows the same rule as the contacts badge and uses
                // unreadNotifications.
                if (onNotifications != null) {
                    IconButton(onClick = onNotifications) {
                        BadgedBox(
                            badge = {
                                if (unreadNotifications > 0) {
                                    Badge { Text(unreadNotifications.toString()) }
                                }
                            },
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Notifications,
                                contentDescription = "Уведомления",
                                tint = blue800,
                            )
                        }
                    }
                }
                // The refresh icon's accessibility label comes from refreshContentDescription, so
                // a screen can describe what refreshing does there.
                if (onRefresh != null) {
                    IconButton(onClick = onRefresh) {
                        Icon(
                            imageVector = Icons.Filled.Refresh,
                            contentDescription = refreshContentDescription,
                            tint = blue800,
                        )
                    }
                }
            }
        }
        // A non-positive height adds nothing. When both parameters are given, this gap comes
        // before belowTitleContent.
        if (belowTitleHeight > 0.dp) {
            Spacer(Modifier.height(belowTitleHeight))
        }
        // The slot runs inside the decorated column, so it shares the header background and
        // rounded bottom instead of sitting below the header.
        belowTitleContent?.invoke()
    }
}
