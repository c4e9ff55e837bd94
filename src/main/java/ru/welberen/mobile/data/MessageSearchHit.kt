/*
 * Holds one message search result with its chat's ids, kind, title, avatar, snippet and creation
 * time.
 */
package ru.welberen.mobile.data

data class MessageSearchHit(
    val messageId: String,
    val chatListId: String,
    val kind: ChatKind,
    val peerUserId: String?,
    val chatId: String?,
    val title: String,
    val avatarUrl: String?,
    val snippet: String,
    val createdAt: String?,
)
