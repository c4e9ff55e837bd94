/*
 * Sends the selected friend ids to Api.addChatMembers on the IO dispatcher and reports the outcome
 * through the callbacks and shared states.
 */
package ru.welberen.mobile.ui.messages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api

internal suspend fun submitAddChatMembers(
    chatId: String,
    selected: MutableState<Set<String>>,
    onAdded: () -> Unit,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    val result = runCatching {
        withContext(Dispatchers.IO) {
            Api.addChatMembers(chatId, selected.value.toList())
        }
    }
    if (result.isSuccess) {
        onAdded()
        onDismiss()
    }
    result.exceptionOrNull()?.let { error.value = it.message }
    // Runs after both outcomes, so saving is cleared after success or failure.
    saving.value = false
}
