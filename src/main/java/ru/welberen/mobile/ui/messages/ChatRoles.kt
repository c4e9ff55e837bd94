/*
 * Maps raw role text to ChatMemberRole and decides ownership, so that a chat's creator counts as
 * owner even when the API reports a plain member.
 */
package ru.welberen.mobile.ui.messages

import ru.welberen.mobile.data.ChatMemberRole

/** Тексты из API → каноничная роль; неизвестное значение не считаем владельцем. */
fun normalizeChatMemberRole(raw: String?): ChatMemberRole =
    when (raw?.trim()?.uppercase()) {
        "OWNER" -> ChatMemberRole.OWNER
        "ADMIN" -> ChatMemberRole.ADMIN
        "MODERATOR" -> ChatMemberRole.MODERATOR
        else -> ChatMemberRole.MEMBER
    }

/**
 * Роль текущего пользователя: при `memberRole=MEMBER`, но совпадении с createdBy — владелец.
 */
fun resolveMyChatRole(
    rawRole: String?,
    chatCreatedBy: String? = null,
    myId: String? = null,
): ChatMemberRole {
    val normalized = normalizeChatMemberRole(rawRole)
    // Only the MEMBER result can be upgraded, and that includes null or unknown text, while ADMIN
    // or MODERATOR stay as given even for the creator.
    if (normalized == ChatMemberRole.MEMBER) {
        // Both ids must be non-blank, so two null or empty ids never make an owner; e.g. rawRole
        // null with createdBy "u1" and myId "u1" gives OWNER.
        if (!chatCreatedBy.isNullOrBlank() && !myId.isNullOrBlank() && chatCreatedBy == myId) {
            return ChatMemberRole.OWNER
        }
    }
    return normalized
}

/**
 * Unlike resolveMyChatRole, a creator match makes any role an owner, ADMIN included.
 */
fun memberIsOwner(role: ChatMemberRole, userId: String, chatCreatedBy: String?): Boolean =
    role == ChatMemberRole.OWNER || (!chatCreatedBy.isNullOrBlank() && chatCreatedBy == userId)
