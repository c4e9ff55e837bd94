/*
 * Holds a user's profile and derives display values from it: full name, initials and a
 * direct-message chat entry.
 */
package ru.welberen.mobile.data

data class User(
  val id: String,
  val firstName: String,
  val lastName: String,
  val email: String?,
  val profilePhoto: String?,
  val profileType: String?,
  val phone: String? = null,
  val profileCompleted: Boolean = true,
) {
  /**
   * Trim drops the space when a name is empty, so "Ann" and "" give "Ann".
   */
  val fullName: String get() = "$firstName $lastName".trim()
  /**
   * Each empty name adds no letter, so the result has zero to two characters.
   */
  val initials: String
    get() = buildString {
      if (firstName.isNotEmpty()) append(firstName.first().uppercaseChar())
      if (lastName.isNotEmpty()) append(lastName.first().uppercaseChar())
    }

  /** Direct-message ChatListItem for this user, without a last message. */
  fun toChatListItem(): ChatListItem = ChatListItem(
    id = "dm:$id",
    title = fullName.ifBlank { "Диалог" },
    subtitle = null,
    avatarUrl = profilePhoto,
    lastMessageAt = null,
    unreadCount = 0,
    kind = ChatKind.DIRECT,
    peerUserId = id,
  )
}
