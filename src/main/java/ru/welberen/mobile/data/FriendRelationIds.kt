/*
 * Holds three id sets: friends, incoming request senders and outgoing request targets.
 */
package ru.welberen.mobile.data

data class FriendRelationIds(
    val friendIds: Set<String>,
    val incomingFromIds: Set<String>,
    val outgoingToIds: Set<String>,
)
