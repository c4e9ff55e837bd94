/*
 * Builds the profile screen's optional action rows. Each row appears only when its callback is
 * non-null, and tapping the row invokes that callback.
 */
package ru.welberen.mobile.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.ProfileScreenActions(
    onOpenLms: (() -> Unit)?,
    onOpenTos: (() -> Unit)?,
    onOpenHelp: (() -> Unit)?,
) {
    // The courses and terms rows are each followed by a divider, and the help row is not. If help
    // is absent, the last shown row still ends with a divider.
    if (onOpenLms != null) {
        ActionRow(Icons.Outlined.MenuBook, "Курсы", onClick = { onOpenLms() })
        SoftDivider()
    }
    if (onOpenTos != null) {
        ActionRow(Icons.Outlined.AccountBalance, "Публичные ТОС", onClick = { onOpenTos() })
        SoftDivider()
    }
    if (onOpenHelp != null) {
        ActionRow(Icons.Outlined.SupportAgent, "Поддержка", onClick = { onOpenHelp() })
    }
}
