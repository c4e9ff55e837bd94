package ru.welberen.mobile.data

/**
 * Роль участника в групповом чате.
 */
enum class ChatMemberRole {
    OWNER,
    ADMIN,
    MODERATOR,
    MEMBER;

    /**
     * The MEMBER label matches the fallback that ChatMemberInfo.fullName shows for unnamed
     * members.
     */
    val labelRu: String get() = when (this) {
        OWNER -> "Владелец"
        ADMIN -> "Админ"
        MODERATOR -> "Модератор"
        MEMBER -> "Участник"
    }

    /** true для владельца и администратора. */
    val isAdminOrAbove: Boolean get() = this == OWNER || this == ADMIN
}
