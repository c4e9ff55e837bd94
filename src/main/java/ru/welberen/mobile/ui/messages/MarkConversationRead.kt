package ru.welberen.mobile.ui.messages

import ru.welberen.mobile.data.Api

/** Отмечает переписку прочитанной, ошибки игнорируются. */
internal suspend fun markConversationRead(conversationId: String) {
    // Any failure is dropped, so the caller gets neither result nor exception.
    runCatching { Api.markConversationAsRead(conversationId) }
}
