/*
 * Merges server dialogs and group chats newest first, moves the dialog with oneself to a leading
 * saved-messages row, and for forwarding drops the chat the message comes from.
 */
package ru.welberen.mobile.ui.messages

import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatKind
import ru.welberen.mobile.data.ChatListItem

/** Личные диалоги, групповые чаты и «Избранное» одним списком (для списка чатов и пересылки). */
internal fun loadChatList(myUserId: String): List<ChatListItem> {
  val serverDialogs = Api.getDialogs(myUserId)
  // A failure loading groups gives an empty list; errors from getDialogs are not caught here.
  val groups = runCatching { Api.getMyChats() }.getOrDefault(emptyList())
  // A missing lastMessageAt sorts as an empty string, so such chats go last.
  val merged = (serverDialogs + groups).sortedByDescending { it.lastMessageAt ?: "" }
  val withoutSelfDm = merged.filterNot { it.kind == ChatKind.DIRECT && it.peerUserId == myUserId }
  val saved = merged
    .firstOrNull { it.kind == ChatKind.DIRECT && it.peerUserId == myUserId }
  val savedRow = ChatListItem.savedMessages(
    myUserId,
    saved?.lastMessageAt,
    saved?.unreadCount ?: 0,
    saved?.subtitle?.takeIf { it.isNotBlank() } ?: "Сохранённые сообщения",
  )
  return listOf(savedRow) + withoutSelfDm
}

internal fun forwardTargets(myUserId: String, currentChat: ChatListItem): List<ChatListItem> {
  // Текущий чат не предлагается как цель пересылки.
  return loadChatList(myUserId).filterNot { candidate ->
    when {
      // Both the saved-messages row and the self dialog exclude only the saved-messages row.
      currentChat.isSavedMessages ->
        candidate.isSavedMessages
      currentChat.kind == ChatKind.DIRECT && currentChat.peerUserId == myUserId ->
        candidate.isSavedMessages
      currentChat.kind == ChatKind.DIRECT -> {
        candidate.kind == ChatKind.DIRECT && candidate.peerUserId == currentChat.peerUserId
      }
      else -> candidate.kind == ChatKind.GROUP && candidate.id == currentChat.id
    }
  }
}
