package ru.welberen.mobile.ui.messages

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatMemberInfo

/**
 * Synchronous, not suspending; call it off the main thread, as the Dispatchers.IO callers do.
 */
internal fun loadGroupChatMembers(chatId: String): List<ChatMemberInfo> = Api.getChatMembers(chatId)
