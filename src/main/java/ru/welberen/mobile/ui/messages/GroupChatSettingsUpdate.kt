/*
 * Performs the two blocking server calls behind saving a group chat, reading the form's current
 * state values directly.
 */
package ru.welberen.mobile.ui.messages

import androidx.compose.runtime.MutableState
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatSettingsInfo
import ru.welberen.mobile.data.GroupChatInfo

// Saves title and description first, then the permissions; the returned chat carries the new settings.
internal fun updateGroupChatAndSettings(
    chatId: String,
    title: MutableState<String>,
    description: MutableState<String>,
    settings: MutableState<ChatSettingsInfo>,
): GroupChatInfo {
    // Trimming keeps surrounding spaces from reaching the server, e.g. " Team " is sent as "Team".
    val updated = Api.updateChat(
        chatId,
        title.value.trim(),
        description.value.trim(),
    )
    // Read once, so all four flags come from the same settings value.
    val current = settings.value
    val nextSettings = Api.updateChatSettings(
        chatId,
        current.allowSendMessages,
        current.allowSendMedia,
        current.allowAddMembers,
        current.allowEditMessages,
    )
    return updated.copy(settings = nextSettings)
}
