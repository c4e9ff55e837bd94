/*
 * Bundles friends, incoming and outgoing requests, and online user ids together.
 */
package ru.welberen.mobile.data

data class ContactsBundle(
    val friends: List<FriendUser>,
    val incoming: List<FriendRequestItem>,
    val outgoing: List<FriendRequestItem>,
    val onlineUserIds: Set<String>,
)
