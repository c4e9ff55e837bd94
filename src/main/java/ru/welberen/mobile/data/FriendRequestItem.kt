/*
 * One friend request: its id, optional status and creation time, and the FriendUser.
 */
package ru.welberen.mobile.data

data class FriendRequestItem(
    val id: String,
    val status: String?,
    val createdAt: String?,
    val user: FriendUser,
)
