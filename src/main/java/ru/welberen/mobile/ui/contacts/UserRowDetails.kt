/*
 * Fills a user row's text column with a name title and a subtitle of last-seen text and region.
 */
package ru.welberen.mobile.ui.contacts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import ru.welberen.mobile.data.SearchUserItem
import ru.welberen.mobile.ui.components.AppListSubtitle
import ru.welberen.mobile.ui.components.AppListTitle
import ru.welberen.mobile.ui.components.formatLastSeenSubtitle

@Composable
internal fun ColumnScope.UserRowDetails(
    user: SearchUserItem,
    isOnline: Boolean,
) {
    AppListTitle(user.fullName.ifBlank { "Пользователь" })
    // Null entries are dropped, so a missing region leaves no stray « · » separator.
    val meta = listOfNotNull(
        formatLastSeenSubtitle(isOnline, user.lastSeen),
        user.regionName,
    ).joinToString(" · ")
    AppListSubtitle(meta)
}
