// Stand-in for the portal's friends: the caller's friends and pending requests both ways (the online
// list is UserOps'), people search by name, and sending / accepting / rejecting a friend request. Each
// change of a request is pushed to both users (friendRequestChanged), and a new request leaves the
// recipient a notification.
package ru.welberen.standin

import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment
import java.time.Instant
import java.util.UUID

class ContactOps(private val store: Store, private val realtime: Realtime) : Resolvers {
    override val queries: Map<String, DataFetcher<*>> = mapOf(
        "myFriends" to DataFetcher { env ->
            val me = env.caller()
            store.friendRequests.filter { it.status == ACCEPTED && me.id in setOf(it.fromUserId, it.toUserId) }
                .mapNotNull { store.users[if (it.fromUserId == me.id) it.toUserId else it.fromUserId] }
        },
        "incomingFriendRequests" to DataFetcher { env ->
            val me = env.caller()
            store.friendRequests.filter { it.toUserId == me.id && it.status == PENDING }
        },
        "outgoingFriendRequests" to DataFetcher { env ->
            val me = env.caller()
            store.friendRequests.filter { it.fromUserId == me.id && it.status == PENDING }
        },
        "searchUsers" to DataFetcher(::searchUsers),
    )

    override val mutations: Map<String, DataFetcher<*>> = mapOf(
        "sendFriendRequest" to DataFetcher { env ->
            val me = env.caller()
            val to = store.users[env.arg<String>("toUserId")] ?: throw GqlError("Пользователь не найден", "NOT_FOUND")
            if (to.id == me.id) throw GqlError("Нельзя отправить заявку самому себе")
            if (store.friendRequests.any { it.status != REJECTED && setOf(it.fromUserId, it.toUserId) == setOf(me.id, to.id) }) {
                throw GqlError("Заявка уже есть или вы уже друзья")
            }
            val request = FriendRequest(UUID.randomUUID().toString(), me.id, to.id, PENDING, Instant.now())
            store.friendRequests += request
            notify(store, realtime, to.id, me.id, "FRIEND_REQUEST", "Новая заявка в друзья",
                "${me.firstName} ${me.lastName} хочет добавить вас в друзья")
            changed(request, "SENT")
        },
        "acceptFriendRequest" to DataFetcher { env -> answer(env, ACCEPTED) },
        "rejectFriendRequest" to DataFetcher { env -> answer(env, REJECTED) },
    )

    override val types: Map<String, Map<String, DataFetcher<*>>> = mapOf(
        "FriendRequest" to mapOf(
            "fromUser" to DataFetcher { env -> store.users[env.getSource<FriendRequest>()!!.fromUserId] },
            "toUser" to DataFetcher { env -> store.users[env.getSource<FriendRequest>()!!.toUserId] },
        ),
        "User" to mapOf(
            "region" to DataFetcher { env -> store.regions.find { it.id == env.getSource<User>()!!.regionId } },
        ),
    )

    // Every name part the app sends must be found in the user's first or last name, in any order.
    private fun searchUsers(env: DataFetchingEnvironment): List<User> {
        env.caller()
        val filter = env.arg<Map<String, Any?>>("filter")
        val names = filter["fullName"] as? Map<*, *>
        val parts = listOf("firstName", "lastName", "patronymic")
            .mapNotNull { (names?.get(it) as? String)?.trim()?.takeIf { part -> part.isNotEmpty() } }
        if (parts.isEmpty()) return emptyList()
        return store.users.values
            .filter { user -> parts.all { part -> listOf(user.firstName, user.lastName).any { it.contains(part, ignoreCase = true) } } }
            .take(filter["limit"] as? Int ?: 30)
    }

    // Only the recipient answers a pending request.
    private fun answer(env: DataFetchingEnvironment, status: String): FriendRequest {
        val me = env.caller()
        val id = env.arg<String>("requestId")
        val request = store.friendRequests.find { it.id == id && it.toUserId == me.id && it.status == PENDING }
            ?: throw GqlError("Заявка не найдена", "NOT_FOUND")
        request.status = status
        return changed(request, status)
    }

    private fun changed(request: FriendRequest, action: String): FriendRequest {
        realtime.publish("friendRequestChanged", listOf(request.fromUserId, request.toUserId), mapOf(
            "id" to request.id, "status" to request.status, "action" to action,
            "fromUser" to store.users[request.fromUserId], "toUser" to store.users[request.toUserId],
        ))
        return request
    }

    companion object {
        const val PENDING = "PENDING"
        const val ACCEPTED = "ACCEPTED"
        const val REJECTED = "REJECTED"
    }
}
