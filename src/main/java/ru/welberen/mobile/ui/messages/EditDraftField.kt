/*
 * Renders an editable message draft whose text lives in caller-owned state, so each keystroke
 * updates that state directly.
 */
package ru.welberen.mobile.ui.messages

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Selection limit checked by both tap handlers before adding an id.
 */
internal const val MAX_FORWARD_MESSAGES = 20

@Composable
internal fun EditDraftField(editDraft: MutableState<String>) {
    OutlinedTextField(
        value = editDraft.value,
        onValueChange = { editDraft.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Сообщение") },
        maxLines = 6,
    )
}
