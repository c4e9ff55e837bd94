package ru.welberen.mobile.data

/**
 * A friend, or the other side of a friend request. Blank optional fields are null.
 */
data class FriendUser(
    val id: String,
    val firstName: String,
    val lastName: String,
    val profilePhoto: String?,
    val profileType: String?,
    val lastSeen: String?,
    val regionName: String?,
) {
    /**
     * trim drops the joining space when a name is empty.
     */
    val fullName: String get() = "$firstName $lastName".trim()

    /** Direct-message row for this friend, without a last message. */
    fun toChatListItem(): ChatListItem =
        ChatListItem(
            "dm:$id",
            fullName.ifBlank { "Диалог" },
            null,
            profilePhoto,
            null,
            0,
            ChatKind.DIRECT,
            id,
            lastSeen,
        )
}
