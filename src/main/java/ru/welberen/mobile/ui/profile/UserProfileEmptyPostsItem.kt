/*
 * Renders the placeholder for a profile with no posts, with a subtitle that depends on whether the
 * viewer owns the profile.
 */
package ru.welberen.mobile.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.runtime.Composable

import ru.welberen.mobile.ui.components.AppEmptyState

/**
 * Заглушка при отсутствии публикаций.
 */
@Composable
internal fun EmptyPostsMessage(isSelf: Boolean) {
        // Only the second argument depends on isSelf; the heading and icon are the same in both
        // cases.
        AppEmptyState(
                                        "Нет публикаций",
                                        if (isSelf) "У вас пока нет постов" else "У пользователя пока нет постов",
                                        Icons.Outlined.PhotoLibrary,
                                    )
}
