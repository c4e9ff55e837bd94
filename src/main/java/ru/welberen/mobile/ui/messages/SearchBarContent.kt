/*
 * Lays out a search row: a text field bound to a caller-owned MutableState query, followed by a
 * create button only when a callback is given. Typing writes each new text straight into that
 * state and the clear icon resets it to an empty string, so whoever holds the state sees every
 * change.
 */
package ru.welberen.mobile.ui.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.GroupAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.welberen.mobile.ui.components.GlassTextField

/** Строка поиска: поле поиска + кнопка «создать», если задана. */
@Composable
internal fun SearchBarContent(
    onCreateGroup: (() -> Unit)?,
    searchQuery: MutableState<String>,
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1f lets the field take all the width the button leaves, so the button stays at
        // the row's end.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            ChatSearchField(
                query = searchQuery.value,
                onQueryChange = { searchQuery.value = it },
                onClear = { searchQuery.value = "" },
            )
        }
        // A null callback hides the button entirely instead of showing a disabled one.
        if (onCreateGroup != null) {
            IconButton(onClick = onCreateGroup) {
                Icon(
                    imageVector = Icons.Outlined.GroupAdd,
                    contentDescription = "Новый чат",
                )
            }
        }
    }
}

/** Поле поиска по сообщениям; крестик очищает запрос. */
@Composable
private fun ChatSearchField(query: String, onQueryChange: (String) -> Unit, onClear: () -> Unit) {
    // The clear icon appears only while the query is non-empty; passing null removes the trailing
    // slot.
    GlassTextField(
        value = query,
        onValueChange = onQueryChange,
        label = "Поиск сообщений",
        modifier = Modifier.fillMaxWidth(),
        trailingIcon = if (query.isEmpty()) null else {
            { IconButton(onClick = onClear) { Icon(Icons.Filled.Close, contentDescription = "Очистить") } }
        },
    )
}
