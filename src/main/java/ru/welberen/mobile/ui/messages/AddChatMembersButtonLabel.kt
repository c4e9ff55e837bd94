/*
 * Renders the add-members button label from the shared selection set, re-reading its size on each
 * recomposition.
 */
package ru.welberen.mobile.ui.messages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.blue800

@Composable
internal fun RowScope.AddChatMembersButtonLabel(selected: MutableState<Set<String>>) {
    val selectedCount = selected.value.size
    // With nothing selected the plain label shows; with three selected the label reads "Добавить
    // (3)".
    val text = if (selectedCount == 0) "Готово" else "Добавить ($selectedCount)"
    val color = if (selectedCount == 0) AppTheme.colors.secondaryText else blue800
    Text(text = text, color = color, fontWeight = FontWeight.SemiBold)
}
