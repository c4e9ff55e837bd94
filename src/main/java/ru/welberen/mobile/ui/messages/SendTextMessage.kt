/*
 * Sends text by chat kind: direct dialogs are addressed by the peer user, group chats by their id.
 */
package ru.welberen.mobile.ui.messages

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatKind
import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.ChatMessage

/** Отправка текста в личный диалог или групповой чат. */
internal fun sendTextMessage(chat: ChatListItem, text: String, replyId: String?): ChatMessage =
  when (chat.kind) {
    // A direct item without peerUserId fails with an error before any request.
    ChatKind.DIRECT ->
      Api.sendDirectMessage(
        chat.peerUserId ?: error("Нет peer"),
        text,
        replyToId = replyId,
      )
    ChatKind.GROUP ->
      Api.sendChatMessage(chat.id, text, replyToId = replyId)
  }
