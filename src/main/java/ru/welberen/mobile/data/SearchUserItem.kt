/*
 * A user search result that builds a display name and initials from its name parts and turns
 * itself into a direct-chat list row.
 */
package ru.welberen.mobile.data

data class SearchUserItem(
    val id: String,
    val firstName: String,
    val lastName: String,
    val patronymic: String? = null,
    val profilePhoto: String?,
    val profileType: String? = null,
    val lastSeen: String? = null,
    val messagePrivacy: String? = null,
    val regionName: String? = null,
) {
    /**
     * Null or blank parts are dropped, so first name Ivan, an empty last name and a null
     * patronymic give just Ivan, with no extra spaces.
     */
    val fullName: String
        get() = listOf(firstName, lastName, patronymic)
            .filter { !it.isNullOrBlank() }
            .joinToString(" ")

    val initials: String
        get() = buildString {
            if (firstName.isNotEmpty()) append(firstName.first().uppercaseChar())
            if (lastName.isNotEmpty()) append(lastName.first().uppercaseChar())
        }

    /** Maps to a direct-chat row. */
    fun toChatListItem(): ChatListItem {
        // The row id is the user id with a dm: prefix, so user 42 becomes dm:42.
        val dmId = "dm:$id"
        return ChatListItem(
            dmId,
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
}
