// Stand-in for the portal's account resolvers (all need a bearer): me, profile edits with the avatar
// upload, the role questionnaire, password change, the badges read after sign-in (unread notifications,
// unread messages per conversation), presence (ping / online list) and push device tokens.
package ru.welberen.standin

import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment
import java.time.Duration
import java.time.Instant

class UserOps(private val store: Store) : Resolvers {
    override val queries: Map<String, DataFetcher<*>> = mapOf(
        "me" to DataFetcher { it.caller() },
        "unreadNotificationsCount" to DataFetcher { env ->
            val me = env.caller()
            store.notifications.count { it.userId == me.id && !it.isRead }
        },
        "unreadCountsForUser" to DataFetcher { env ->
            val me = env.self()
            store.messages.filter { me.id in store.recipientsOf(it) && me.id !in it.readBy }
                .groupingBy { it.conversationId }.eachCount()
                .map { (conversation, count) -> mapOf("key" to conversation, "unreadCount" to count) }
        },
        "onlineUsersList" to DataFetcher { env ->
            env.caller()
            val since = Instant.now().minus(ONLINE_WINDOW)
            store.users.values.filter { it.lastSeen?.isAfter(since) == true }.map { it.id }
        },
    )

    override val mutations: Map<String, DataFetcher<*>> = mapOf(
        "updateUser" to DataFetcher(::updateUser),
        "updateProfile" to DataFetcher(::updateProfile),
        "changePassword" to DataFetcher { env ->
            val me = env.self()
            if (env.arg<String>("oldPassword") != me.password) throw GqlError("Неверный текущий пароль")
            val newPassword = env.arg<String>("newPassword")
            if (newPassword.length < 8) throw GqlError("Пароль должен содержать не менее 8 символов")
            me.password = newPassword
            true
        },
        "ping" to DataFetcher { env ->
            env.caller().lastSeen = Instant.now()
            result(true, "pong")
        },
        "registerDeviceToken" to DataFetcher { env ->
            val me = env.caller()
            val token = env.arg<String>("token").trim()
            val platform = env.arg<String>("platform").trim()
            if (token.isEmpty() || platform.isEmpty()) throw GqlError("Пустой токен или платформа")
            store.deviceTokens[token] = DeviceToken(me.id, platform)
            true
        },
        "unregisterDeviceToken" to DataFetcher { env ->
            val me = env.caller()
            val token = env.arg<String>("token")
            store.deviceTokens[token]?.userId == me.id && store.deviceTokens.remove(token) != null
        },
    )

    private fun updateUser(env: DataFetchingEnvironment): User {
        val me = env.self()
        // Only the arguments present in the request change; an explicit null phone or photo clears it.
        if (env.containsArgument("firstName")) {
            me.firstName = env.getArgument<String>("firstName")?.trim()?.takeIf { it.isNotEmpty() }
                ?: throw GqlError("Имя не может быть пустым")
        }
        if (env.containsArgument("lastName")) {
            me.lastName = env.getArgument<String>("lastName")?.trim()?.takeIf { it.isNotEmpty() }
                ?: throw GqlError("Фамилия не может быть пустой")
        }
        if (env.containsArgument("phone")) me.phone = env.getArgument<String>("phone")?.trim()?.takeIf { it.isNotEmpty() }
        if (env.containsArgument("profilePhoto")) {
            val photo = env.getArgument<Upload>("profilePhoto")
            if (photo != null && !photo.contentType.startsWith("image/")) throw GqlError("Фото должно быть изображением")
            me.profilePhoto = photo?.let { store.saveFile("avatars", it.filename, it.contentType, it.bytes) }
        }
        return me
    }

    private fun updateProfile(env: DataFetchingEnvironment): User {
        val me = env.self()
        val type = env.arg<String>("profileType")
        val key = PROFILE_KEYS.getValue(type)
        val questionnaire = env.getArgument<Map<String, Any?>>(key) ?: throw GqlError("Не заполнена анкета роли ($key)")
        me.profileType = type
        me.profile = questionnaire
        me.profileCompleted = true
        return me
    }

    companion object {
        /** The app pings every 30 s; a user counts as online this long after the last ping. */
        val ONLINE_WINDOW: Duration = Duration.ofSeconds(90)

        /** The updateProfile argument that carries each profile type's questionnaire. */
        val PROFILE_KEYS = mapOf(
            "USER" to "userProfile", "CHAIRMAN" to "chairmanProfile", "VILLAGE_HEAD" to "villageHeadProfile",
            "ACTIVIST" to "activistProfile", "TEACHER" to "teacherProfile", "STUDENT" to "studentProfile",
            "STAFF" to "staffProfile", "FEC_MEMBER" to "fecMemberProfile", "BUSINESS_REP" to "businessRepProfile",
        )
    }
}
