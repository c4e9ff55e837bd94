/*
 * Holds one chat member's identity, role and profile fields, and derives a display name and
 * initials from the first and last names.
 */
package ru.welberen.mobile.data

/**
 * Участник чата.
 */
data class ChatMemberInfo(
    val id: String,
    val userId: String,
    val role: ChatMemberRole,
    val status: String?,
    val firstName: String,
    val lastName: String,
    val profilePhoto: String?
) {
    /**
     * Trimming drops the stray space when one name is empty; if both are blank, the fixed fallback
     * label is returned.
     */
    val fullName: String
        get() = "$firstName $lastName".trim().ifBlank { "Участник" }

    val initials: String
        get() = buildString {
            // Empty names are skipped, so the result has zero, one or two uppercase letters.
            if (firstName.isNotEmpty()) append(firstName.first().uppercaseChar())
            if (lastName.isNotEmpty()) append(lastName.first().uppercaseChar())
        }
}
