/*
 * Draws the empty-state row for a group's event list inside a lazy list, using a calendar icon and
 * the group's admin flag to choose the hint.
 */
package ru.welberen.mobile.ui.groups

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.runtime.Composable
import ru.welberen.mobile.data.GroupItem
import ru.welberen.mobile.ui.components.AppEmptyState

internal class GroupEmptyEventsItem(
    private val group: GroupItem
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // takeIf yields null for non-admins, so AppEmptyState gets a null hint then.
        AppEmptyState(
            "Нет предстоящих событий",
            // Only admins can create events, so only they get the hint
            "Создайте событие через «Создать»".takeIf { group.isAdmin },
            Icons.Outlined.CalendarMonth,
        )
    }
}
