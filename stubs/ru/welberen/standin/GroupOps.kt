// Stand-in for the portal's groups: all groups (search, type filter) and the caller's, creating a group, a
// group's page (members, upcoming events, announcements, pending join requests, tasks, website, news),
// joining (a group that needs approval gets a request instead) and leaving, which also adds the user to and
// drops them from the group's community chat; the admins' part (approve / reject requests, events,
// announcements, news with an image upload, the website); RSVPs, tasks and group posts of the members.
package ru.welberen.standin

import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment
import java.time.Instant
import java.util.UUID

class GroupOps(private val store: Store) : Resolvers {
    override val queries: Map<String, DataFetcher<*>> = mapOf(
        "groups" to DataFetcher { env ->
            env.caller()
            val filter = env.getArgument<Map<String, Any?>>("filter").orEmpty()
            val q = filter["q"]?.toString()?.lowercase()
            val type = filter["type"]?.toString()
            store.groups.filter { (q == null || q in it.title.lowercase()) && (type == null || it.type == type) }.page(env)
        },
        "myGroups" to DataFetcher { env ->
            val me = env.caller()
            store.groups.filter { me.id in it.members }.page(env)
        },
        "groupTodos" to DataFetcher { env ->
            env.caller()
            group(env.arg("groupId")).todos.sortedByDescending { it.createdAt }
        },
        "groupWebsite" to DataFetcher { env ->
            env.caller()
            group(env.arg("groupId")).website
        },
    )

    override val mutations: Map<String, DataFetcher<*>> = mapOf(
        "createGroup" to DataFetcher { env ->
            val me = env.caller()
            val input = env.arg<Map<String, Any?>>("input")
            val title = input["title"]?.toString()?.trim().orEmpty()
            if (title.isEmpty()) throw GqlError("Введите название группы")
            val group = Group(
                UUID.randomUUID().toString(), title, input["description"]?.toString(), input["type"]?.toString() ?: "COMMUNITY",
                input["visibility"]?.toString() ?: "PUBLIC", input["requireApprovalToJoin"] == true,
            )
            group.members[me.id] = GroupMember(UUID.randomUUID().toString(), me.id, "OWNER", Instant.now())
            store.groups += group
            group
        },
        "joinGroup" to DataFetcher { env ->
            val me = env.caller()
            val group = group(env.arg("groupId"))
            when {
                me.id in group.members -> throw GqlError("Вы уже состоите в группе")
                group.needsApproval -> {
                    if (group.joinRequests.none { it.userId == me.id && it.status == "PENDING" }) {
                        group.joinRequests += JoinRequest(UUID.randomUUID().toString(), me.id, "PENDING", Instant.now())
                    }
                    "Заявка отправлена"
                }
                else -> {
                    addMember(group, me.id)
                    "Вы вступили в группу"
                }
            }
        },
        "leaveGroup" to DataFetcher { env ->
            val me = env.caller()
            val group = group(env.arg("groupId"))
            val membership = group.members[me.id] ?: throw GqlError("Вы не состоите в группе")
            if (membership.role == "OWNER") throw GqlError("Владелец не может покинуть группу")
            group.members.remove(me.id)
            store.chats.find { it.id == group.conversationId }?.members?.removeIf { it.userId == me.id }
            true
        },
        "approveJoinRequest" to DataFetcher { env -> answer(env, "APPROVED") },
        "rejectJoinRequest" to DataFetcher { env ->
            answer(env, "REJECTED")
            true
        },
        "rsvpEvent" to DataFetcher { env ->
            val me = env.caller()
            val id = env.arg<String>("eventId")
            val group = store.groups.find { g -> g.events.any { it.id == id } } ?: throw GqlError("Событие не найдено", "NOT_FOUND")
            member(group, me)
            val event = group.events.first { it.id == id }
            if (env.arg("going")) event.attendees += me.id else event.attendees -= me.id
            true
        },
        "createGroupEvent" to DataFetcher { env ->
            val input = env.arg<Map<String, Any?>>("input")
            val group = admin(env, input["groupId"].toString())
            GroupEvent(
                UUID.randomUUID().toString(), required(input["title"], "Введите название события"), input["description"]?.toString(),
                input["startTime"].toString(), input["location"]?.toString(),
            ).also { group.events += it }
        },
        "createGroupAnnouncement" to DataFetcher { env ->
            val input = env.arg<Map<String, Any?>>("input")
            val group = admin(env, input["groupId"].toString())
            Announcement(
                UUID.randomUUID().toString(), required(input["title"], "Введите заголовок объявления"), input["content"]?.toString(),
                input["priority"]?.toString() ?: "NORMAL", env.caller().id, Instant.now(),
            ).also { group.announcements += it }
        },
        "deleteGroupAnnouncement" to DataFetcher { env ->
            val id = env.arg<String>("id")
            val group = store.groups.find { g -> g.announcements.any { it.id == id } } ?: throw GqlError("Объявление не найдено", "NOT_FOUND")
            admin(env, group.id).announcements.removeIf { it.id == id }
        },
        "addNews" to DataFetcher { env ->
            val me = env.caller()
            val groupId = env.getArgument<String>("groupId") ?: throw GqlError("Новости портала публикует редакция", "FORBIDDEN")
            val group = admin(env, groupId)
            val image = env.getArgument<Upload>("image")?.let { store.saveFile("news", it.filename, it.contentType, it.bytes) }
            News(
                UUID.randomUUID().toString(), required(env.getArgument("title"), "Введите заголовок новости"), env.getArgument("lead"),
                env.getArgument("body"), image ?: env.getArgument("imageUrl"),
                env.getArgument<String>("publishDate")?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: Instant.now(),
                if (env.getArgument<Boolean>("postedByGroup") == false) "${me.firstName} ${me.lastName}" else group.title, null,
                env.getArgument("visibility") ?: "GROUP_ONLY", group.id, env.getArgument("publishStatus") ?: "PUBLISHED",
            ).also { store.news += it }
        },
        "createGroupTodo" to DataFetcher { env ->
            val me = env.caller()
            val input = env.arg<Map<String, Any?>>("input")
            val group = group(input["groupId"].toString())
            member(group, me)
            Todo(
                UUID.randomUUID().toString(), required(input["title"], "Введите название задачи"), input["description"]?.toString(),
                "PENDING", input["priority"]?.toString() ?: "MEDIUM", me.id, Instant.now(),
            ).also { group.todos += it }
        },
        "updateGroupTodo" to DataFetcher { env ->
            val me = env.caller()
            val id = env.arg<String>("id")
            val group = store.groups.find { g -> g.todos.any { it.id == id } } ?: throw GqlError("Задача не найдена", "NOT_FOUND")
            member(group, me)
            group.todos.first { it.id == id }.apply {
                env.arg<Map<String, Any?>>("input")["status"]?.let { status = it.toString() }
            }
        },
        "createGroupWebsite" to DataFetcher { env ->
            val group = admin(env, env.arg("groupId"))
            val subdomain = env.arg<String>("subdomain").trim()
            if (group.website != null) throw GqlError("У группы уже есть сайт")
            if (!subdomain.matches(Regex("[a-z0-9-]{3,30}"))) throw GqlError("Адрес сайта: от 3 до 30 латинских букв, цифр или дефисов")
            if (store.groups.any { it.website?.subdomain == subdomain }) throw GqlError("Адрес $subdomain уже занят")
            val home = mapOf("id" to UUID.randomUUID().toString(), "slug" to "home", "title" to "Главная", "isPublished" to true, "isHomePage" to true)
            Website(UUID.randomUUID().toString(), group.id, subdomain, group.title, listOf(home)).also { group.website = it }
        },
        "createGroupPost" to DataFetcher { env ->
            val me = env.caller()
            val input = env.arg<Map<String, Any?>>("input")
            val group = group(input["groupId"].toString())
            member(group, me)
            Post(UUID.randomUUID().toString(), me.id, required(input["content"], "Пост не может быть пустым"), Instant.now(), groupId = group.id)
                .also { store.posts += it }
        },
    )

    override val types: Map<String, Map<String, DataFetcher<*>>> = mapOf(
        "Group" to mapOf(
            "membersCount" to DataFetcher { it.getSource<Group>()!!.members.size },
            "postsCount" to DataFetcher { env -> store.posts.count { it.groupId == env.getSource<Group>()!!.id } },
            "isMember" to DataFetcher { env -> env.caller().id in env.getSource<Group>()!!.members },
            "myRole" to DataFetcher { env -> env.getSource<Group>()!!.members[env.caller().id]?.role },
            "isVerified" to DataFetcher { false },
            "enabledModules" to DataFetcher { mapOf("posts" to true, "events" to true, "announcements" to true, "todos" to true, "website" to true) },
            "upcomingEvents" to DataFetcher { env -> env.getSource<Group>()!!.events.sortedBy { it.startTime }.take(env.limit(30)) },
            "members" to DataFetcher { env -> env.getSource<Group>()!!.members.values.toList().page(env) },
            "announcements" to DataFetcher { env -> env.getSource<Group>()!!.announcements.sortedByDescending { it.createdAt }.page(env) },
            // Only the admins see the requests.
            "joinRequests" to DataFetcher { env ->
                val group = env.getSource<Group>()!!
                if (!group.isAdmin(env.caller().id)) emptyList()
                else group.joinRequests.filter { it.status == (env.getArgument<Any>("status")?.toString() ?: it.status) }.page(env)
            },
        ),
        "GroupEvent" to mapOf(
            "attendeesCount" to DataFetcher { it.getSource<GroupEvent>()!!.attendees.size },
            "viewerGoing" to DataFetcher { env -> env.caller().id in env.getSource<GroupEvent>()!!.attendees },
        ),
        "GroupMember" to mapOf(
            "joinedAt" to DataFetcher { it.getSource<GroupMember>()!!.joinedAt.toString() },
            "user" to DataFetcher { store.users[it.getSource<GroupMember>()!!.userId] },
        ),
        "GroupAnnouncement" to mapOf(
            "createdAt" to DataFetcher { it.getSource<Announcement>()!!.createdAt.toString() },
            "author" to DataFetcher { store.users[it.getSource<Announcement>()!!.authorId] },
        ),
        "GroupJoinRequest" to mapOf(
            "createdAt" to DataFetcher { it.getSource<JoinRequest>()!!.createdAt.toString() },
            "user" to DataFetcher { store.users[it.getSource<JoinRequest>()!!.userId] },
        ),
        "GroupTodo" to mapOf(
            "createdAt" to DataFetcher { it.getSource<Todo>()!!.createdAt.toString() },
            "creator" to DataFetcher { store.users[it.getSource<Todo>()!!.creatorId] },
        ),
        "GroupWebsite" to mapOf("isActive" to DataFetcher { true }),
    )

    private val Group.needsApproval get() = requireApprovalToJoin || visibility == "PRIVATE"

    private fun Group.isAdmin(userId: String) = members[userId]?.role in setOf("OWNER", "ADMIN", "MODERATOR")

    private fun group(id: String): Group = store.groups.find { it.id == id } ?: throw GqlError("Группа не найдена", "NOT_FOUND")

    private fun member(group: Group, me: User) {
        if (me.id !in group.members) throw GqlError("Только для участников группы", "FORBIDDEN")
    }

    /** The group [groupId] if the caller is one of its admins. */
    private fun admin(env: DataFetchingEnvironment, groupId: String): Group {
        val group = group(groupId)
        if (!group.isAdmin(env.caller().id)) throw GqlError("Только для администраторов группы", "FORBIDDEN")
        return group
    }

    /** An admin's answer to a pending join request; an approved user becomes a member. */
    private fun answer(env: DataFetchingEnvironment, status: String): JoinRequest {
        val id = env.arg<String>("requestId")
        val group = store.groups.find { g -> g.joinRequests.any { it.id == id } } ?: throw GqlError("Заявка не найдена", "NOT_FOUND")
        admin(env, group.id)
        val request = group.joinRequests.first { it.id == id }
        if (request.status != "PENDING") throw GqlError("Заявка уже рассмотрена")
        request.status = status
        if (status == "APPROVED") addMember(group, request.userId)
        return request
    }

    /** Makes [userId] a member of [group] and of its community chat. */
    private fun addMember(group: Group, userId: String) {
        group.members[userId] = GroupMember(UUID.randomUUID().toString(), userId, "MEMBER", Instant.now())
        val chat = store.chats.find { it.id == group.conversationId } ?: return
        if (chat.members.none { it.userId == userId }) chat.members += ChatMember(UUID.randomUUID().toString(), userId, "MEMBER")
    }

    private fun required(value: Any?, message: String): String = value?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: throw GqlError(message)

    private fun DataFetchingEnvironment.limit(default: Int) = (getArgument<Int>("limit") ?: default).coerceIn(1, 100)

    private fun <T> List<T>.page(env: DataFetchingEnvironment): List<T> {
        val page = (env.getArgument<Int>("page") ?: 1).coerceAtLeast(1)
        val limit = env.limit(20)
        return drop((page - 1) * limit).take(limit)
    }
}
