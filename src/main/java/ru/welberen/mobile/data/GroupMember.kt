/*
 * Holds one group membership and maps its role string to a display label.
 */
package ru.welberen.mobile.data

/** Member of a group. */
data class GroupMember(
    val id: String,          // membership id
    val role: String?,
    val joinedAt: String?,
    val user: PostAuthor?,
) {
    /**
     * Matching ignores case; a null or unrecognised role shows as "Участник".
     */
    val roleLabel: String get() = when (role?.uppercase()) {
        "OWNER" -> "Владелец"
        "ADMIN" -> "Админ"
        "MODERATOR" -> "Модератор"
        else -> "Участник"
    }
}
