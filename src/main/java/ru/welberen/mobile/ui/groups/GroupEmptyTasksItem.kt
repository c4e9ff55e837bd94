/*
 * Shows the empty placeholder for a group's task list. Only members see the prompt to create a
 * first task; everyone else sees the title alone.
 */
package ru.welberen.mobile.ui.groups

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.runtime.Composable
import ru.welberen.mobile.data.GroupItem
import ru.welberen.mobile.ui.components.AppEmptyState

@Composable
internal fun GroupEmptyTasksItem(g: GroupItem) {
    AppEmptyState(
        title = "Нет задач",
        subtitle = if (g.isMember) "Создайте первую задачу" else null,
        icon = Icons.Outlined.TaskAlt,
    )
}
