/*
 * Holds a post author's name and photo, derives a display name and initials, and converts the
 * author into a direct-chat list entry.
 */
package ru.welberen.mobile.data

data class PostAuthor(
    val id: String,
    val firstName: String,
    val lastName: String,
    val profilePhoto: String?,
) {
    val fullName: String get() = "$firstName $lastName".trim()
    val initials: String
        get() = buildString {
            // Each name adds at most one uppercased letter, so "anna ivanova" gives "AI" and two
            // empty names give "".
            if (firstName.isNotEmpty()) append(firstName.first().uppercaseChar())
            if (lastName.isNotEmpty()) append(lastName.first().uppercaseChar())
        }

    /**
     * The chat id is "dm:" plus the author id, and a blank full name falls back to a fixed label.
     */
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
        )
}
