package ru.welberen.mobile.ui.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.welberen.mobile.ui.theme.AppColors

/**
 * Заголовок списка публикаций.
 */
private class UserProfilePostsTitleItem(
    private val isSelf: Boolean,
    private val c: AppColors
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The title wording depends only on isSelf. The padding is 16dp at the sides and 8dp
        // vertically, so it lines up with the cards above.
        Text(
                                    if (isSelf) "Мои публикации" else "Публикации",
                                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                    color = c.onSurface,
                                    fontWeight = FontWeight.SemiBold,
                                )
    }
}
