/*
 * Shows an empty-state placeholder for a group's post list. Its subtitle depends on whether the
 * viewer belongs to the group.
 */
package ru.welberen.mobile.ui.groups

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.runtime.Composable
import ru.welberen.mobile.data.GroupItem
import ru.welberen.mobile.ui.components.AppEmptyState

internal class EmptyPostsState(private val group: GroupItem) {
    @Composable
    fun LazyItemScope.Content() {
                // Members are asked to be the first to write, and non-members are told that posts
                // will appear here, based on group.isMember.
                AppEmptyState(
                    title = "Пока нет постов",
                    subtitle = if (group.isMember) "Станьте первым, кто напишет" else "Посты появятся здесь",
                    icon = Icons.AutoMirrored.Outlined.Article,
                )
    }
}
