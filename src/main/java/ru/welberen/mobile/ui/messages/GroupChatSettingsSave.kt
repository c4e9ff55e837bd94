/*
 * Runs the group chat save off the main thread and reports back through Compose state: on success
 * onUpdated gets the returned chat before onDismiss runs, and on failure the message lands in
 * error.
 */
package ru.welberen.mobile.ui.messages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.ChatSettingsInfo
import ru.welberen.mobile.data.GroupChatInfo

internal suspend fun saveGroupChatSettings(
    chatId: String,
    title: MutableState<String>,
    description: MutableState<String>,
    settings: MutableState<ChatSettingsInfo>,
    onUpdated: (GroupChatInfo) -> Unit,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    runCatching {
        withContext(Dispatchers.IO) { updateGroupChatAndSettings(chatId, title, description, settings) }
    }
        .onSuccess { onUpdated(it); onDismiss() }
        .onFailure { error.value = it.message }
    // Cleared after both outcomes, since runCatching swallows the exception.
    saving.value = false
}
