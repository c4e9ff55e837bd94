// Stand-in for the portal's notifications and news: the caller's notifications (list, mark one / all
// read; the unread count is UserOps'), the public news list and one item by id (no bearer needed), and
// the portal's side of both: a notification stored and pushed to its user (notificationCreated), and a
// news item published by the portal's editors and pushed to every user (newsAdded; the editors work
// on the web site, so a test publishes through PortalStandIn.publishNews).
package ru.welberen.standin

import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment
import java.time.Instant
import java.util.UUID

class NewsOps(private val store: Store, private val realtime: Realtime) : Resolvers {
    override val queries: Map<String, DataFetcher<*>> = mapOf(
        "notifications" to DataFetcher { env ->
            val me = env.caller()
            store.notifications.filter { it.userId == me.id }.sortedByDescending { it.createdAt }.page(env, 30)
        },
        "newsList" to DataFetcher { env ->
            val visibility = env.getArgument<String>("visibility")
            // A group's list (groupId) holds its drafts and scheduled items too; the portal's only published ones.
            val groupId = env.getArgument<String>("groupId")
            store.news.filter { (visibility == null || it.visibility == visibility) && (groupId == null || it.groupId == groupId) }
                .filter { groupId != null || it.publishStatus == "PUBLISHED" }
                .sortedByDescending { it.publishDate }.page(env, 20)
        },
        "news" to DataFetcher { env ->
            val id = env.arg<String>("id")
            store.news.find { it.id == id } ?: throw GqlError("Новость не найдена", "NOT_FOUND")
        },
    )

    override val mutations: Map<String, DataFetcher<*>> = mapOf(
        "markNotificationAsRead" to DataFetcher { env ->
            val me = env.caller()
            val id = env.arg<String>("id")
            val notification = store.notifications.find { it.id == id && it.userId == me.id }
                ?: throw GqlError("Уведомление не найдено", "NOT_FOUND")
            notification.isRead = true
            true
        },
        "markAllNotificationsAsRead" to DataFetcher { env ->
            val me = env.caller()
            store.notifications.filter { it.userId == me.id }.forEach { it.isRead = true }
            true
        },
    )

    override val types: Map<String, Map<String, DataFetcher<*>>> = mapOf(
        "Notification" to mapOf(
            "isRead" to DataFetcher { it.getSource<Notification>()!!.isRead },
            "fromUser" to DataFetcher { env -> env.getSource<Notification>()!!.fromUserId?.let { store.users[it] } },
        ),
    )

    /** Publishes a public news item and tells every user's app; returns its id. */
    fun publish(title: String, lead: String?, body: String?): String {
        val item = News(UUID.randomUUID().toString(), title, lead, body, null, Instant.now(), "Редакция портала", null, "PUBLIC")
        store.news += item
        realtime.publish("newsAdded", store.users.keys, mapOf(
            "id" to item.id, "title" to title, "lead" to lead, "imageUrl" to null, "publishStatus" to "PUBLISHED", "posted" to true,
        ))
        return item.id
    }

    private fun <T> List<T>.page(env: DataFetchingEnvironment, defaultLimit: Int) =
        drop(env.getArgument<Int>("offset") ?: 0).take(env.getArgument<Int>("limit") ?: defaultLimit)
}

/** Stores a notification for [userId] and pushes it to that user's app. */
fun notify(store: Store, realtime: Realtime, userId: String, fromUserId: String?, type: String, title: String, message: String) {
    val notification = Notification(UUID.randomUUID().toString(), userId, type, title, message, false, Instant.now(), fromUserId)
    store.notifications += notification
    realtime.publish("notificationCreated", listOf(userId), mapOf(
        "id" to notification.id, "userId" to userId, "type" to type, "title" to title, "message" to message,
        "priority" to "NORMAL", "createdAt" to notification.createdAt.toString(),
    ))
}
