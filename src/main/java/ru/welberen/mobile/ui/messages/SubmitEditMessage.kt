/*
 * Saves edited text in one call, telling the server only whether the message belongs to a direct
 * dialog.
 */
package ru.welberen.mobile.ui.messages

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatKind
import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.ChatMessage

/** Сохранение правки сообщения. */
internal fun submitEditMessage(
  target: ChatMessage,
  newText: String,
  chat: ChatListItem,
): ChatMessage {
  val isDirect = chat.kind == ChatKind.DIRECT
  return Api.editMessage(target.id, newText, isDirect)
}
