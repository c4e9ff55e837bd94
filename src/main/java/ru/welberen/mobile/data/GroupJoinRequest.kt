package ru.welberen.mobile.data

/** Request of a user to join a group. */
data class GroupJoinRequest(
    val id: String,
    val status: String?,
    val createdAt: String?,
    val user: PostAuthor?,
)
