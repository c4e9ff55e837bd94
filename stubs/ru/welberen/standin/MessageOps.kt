// Stand-in for the portal's messaging resolvers (all need a bearer): the chat list (direct dialogs and group
// chats), history, message search, sending text / replies / stickers / photos (multipart attachments),
// editing, reactions, forwarding, read marks, typing, a user's presence, a group chat and its members, voice
// messages and video circles (multipart), and group chat administration: create, title / description and
// permissions, add / promote / demote / remove members, leave, delete (the owner and admins manage; a plain
// member only leaves, and adds friends where the chat allows it); and the websocket events a message causes:
// messageAdded to both sides, unreadCountChanged to its recipients.
package ru.welberen.standin

import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment
import java.time.Instant
import java.util.Base64
import java.util.UUID

/**
 * Direct messages carry no chatId and take the dmConversation of both ids as conversationId, while
 * group messages use the chat id for both; canRead, memberChat, adminChat (OWNER or ADMIN) and
 * checkConversation gate access. Every send path builds a Message already read by its sender and
 * goes through deliver, which rejects blank text without attachments, stores it and publishes
 * events; publishUnread counts a user's messages in the conversation they receive but have not
 * read. In page, 100 messages sorted oldest first, before at index 60 and limit 40 return indices
 * 20 to 59 with index 20's id as cursor.
 */
class MessageOps(private val store: Store, private val realtime: Realtime) : Resolvers {
    override val queries: Map<String, DataFetcher<*>> = mapOf(
        "getDialogsWithLastMessages" to DataFetcher { env ->
            val me = env.self()
            store.messages.filter { it.chatId == null && (it.senderId == me.id || it.receiverId == me.id) }
                .groupBy { if (it.senderId == me.id) it.receiverId!! else it.senderId }
                .map { (friendId, messages) ->
                    mapOf("friendId" to friendId, "friend" to store.users[friendId], "lastMessage" to messages.maxBy { it.createdAt })
                }
                .sortedByDescending { (it["lastMessage"] as Message).createdAt }
                .take(env.getArgument<Int>("limit") ?: 50)
        },
        "myChats" to DataFetcher { env ->
            val me = env.caller()
            store.chats.filter { chat -> chat.members.any { it.userId == me.id && it.status == "active" } }
                .sortedByDescending { lastMessage(it)?.createdAt ?: it.createdAt }
                .take(env.getArgument<Int>("limit") ?: 50)
        },
        "getMessagesBetweenUsers" to DataFetcher { env ->
            val me = env.caller()
            val (a, b) = env.arg<String>("userId1") to env.arg<String>("userId2")
            if (me.id != a && me.id != b) throw GqlError("Нет доступа к чужой переписке", "FORBIDDEN")
            val history = page(store.messages.filter { it.chatId == null && it.conversationId == dmConversation(a, b) }, env)
            mapOf("messages" to history.first, "nextCursor" to history.second)
        },
        "chatMessages" to DataFetcher { env ->
            val chat = memberChat(env.caller(), env.arg("chatId"))
            page(store.messages.filter { it.chatId == chat.id }, env).first
        },
        "searchMessages" to DataFetcher { env ->
            val me = env.caller()
            val query = env.arg<String>("query").trim()
            val hits = store.messages.filter { m ->
                canRead(me, m) && query.isNotEmpty() && listOf(m.content, readable(m)).any { it.contains(query, ignoreCase = true) }
            }.sortedByDescending { it.createdAt }
            mapOf("messages" to hits.drop(env.getArgument<Int>("offset") ?: 0).take(env.getArgument<Int>("limit") ?: 40))
        },
        "chat" to DataFetcher { env -> memberChat(env.caller(), env.arg("id")) },
        "chatMembers" to DataFetcher { env ->
            val chat = memberChat(env.caller(), env.arg("chatId"))
            val status = env.getArgument<String>("status")
            chat.members.filter { status == null || it.status == status }.take(env.getArgument<Int>("limit") ?: 100)
        },
    )

    override val mutations: Map<String, DataFetcher<*>> = mapOf(
        "markConversationAsRead" to DataFetcher { env ->
            val me = env.caller()
            val conversation = env.arg<String>("conversationId")
            checkConversation(me, conversation)
            store.messages.filter { it.conversationId == conversation && me.id in store.recipientsOf(it) }
                .forEach { it.readBy += me.id }
            publishUnread(me.id, conversation)
            true
        },
        "sendMessage" to DataFetcher { env ->
            val me = env.caller()
            val receiver = env.getArgument<String>("receiverId")?.let { store.users[it] }
                ?: throw GqlError("Получатель не найден", "NOT_FOUND")
            val attachments = env.getArgument<String>("attachments")?.let { JSON.readValue(it, List::class.java).map { p -> p.toString() } }
            val conversation = dmConversation(me.id, receiver.id)
            deliver(Message(
                UUID.randomUUID().toString(), conversation, me.id, receiver.id, env.arg("content"), Instant.now(),
                mutableSetOf(me.id), iv = env.arg("iv"), authTag = env.arg("authTag"),
                messageType = env.getArgument<String>("messageType")?.lowercase() ?: "text",
                attachments = attachments.orEmpty(), replyToId = replyTarget(env.getArgument("replyToId"), conversation),
            ))
        },
        "sendChatMessage" to DataFetcher { env ->
            val me = env.caller()
            val input = env.arg<Map<String, Any?>>("input")
            val chat = memberChat(me, input["chatId"] as String)
            deliver(Message(
                UUID.randomUUID().toString(), chat.id, me.id, null, input["content"] as String, Instant.now(),
                mutableSetOf(me.id), chatId = chat.id, messageType = (input["messageType"] as String?) ?: "text",
                attachments = (input["attachments"] as List<*>?).orEmpty().map { it.toString() },
                replyToId = replyTarget(input["replyToId"] as String?, chat.id),
            ))
        },
        "uploadMessageAttachments" to DataFetcher { env ->
            env.caller()
            env.arg<List<Upload>>("files").map { store.saveFile("media/messages", it.filename, it.contentType, it.bytes) }
        },
        "editMessage" to DataFetcher { env ->
            val me = env.caller()
            val message = readableMessage(me, env.arg("messageId"))
            if (message.senderId != me.id) throw GqlError("Можно изменить только своё сообщение", "FORBIDDEN")
            message.content = env.arg("content")
            message.iv = env.getArgument<String>("iv").orEmpty()
            message.authTag = env.getArgument<String>("authTag").orEmpty()
            message.editedAt = Instant.now()
            message
        },
        "addMessageReaction" to DataFetcher { env ->
            val me = env.caller()
            val message = readableMessage(me, env.arg("messageId"))
            val emoji = env.arg<String>("emoji")
            val users = message.reactions.getOrPut(emoji) { mutableListOf() }
            if (!users.remove(me.id)) users += me.id
            if (users.isEmpty()) message.reactions.remove(emoji)
            message
        },
        "forwardMessage" to DataFetcher { env ->
            val me = env.caller()
            val source = readableMessage(me, env.arg("messageId"))
            val chat = env.getArgument<String>("chatId")?.let { memberChat(me, it) }
            val receiver = if (chat != null) null else env.getArgument<String>("receiverId")?.let { store.users[it] }
                ?: throw GqlError("Нужен получатель или чат")
            source.forwardCount++
            deliver(Message(
                UUID.randomUUID().toString(), chat?.id ?: dmConversation(me.id, receiver!!.id), me.id, receiver?.id,
                source.content, Instant.now(), mutableSetOf(me.id), chatId = chat?.id, iv = source.iv,
                authTag = source.authTag, messageType = source.messageType, attachments = source.attachments,
                originalMessageId = source.originalMessageId ?: source.id,
            ))
        },
        "sendTyping" to DataFetcher { env ->
            val me = env.caller()
            val conversation = env.getArgument<String>("conversationId")
                ?: env.getArgument<String>("toUserId")?.let { dmConversation(me.id, it) }
                ?: throw GqlError("Нужен разговор или получатель")
            checkConversation(me, conversation)
            typing(me, conversation, env.arg("isTyping"))
        },
        "sendChatTyping" to DataFetcher { env ->
            val me = env.caller()
            typing(me, memberChat(me, env.arg("chatId")).id, env.arg("isTyping"))
        },
        "sendVoiceMessage" to DataFetcher { env -> sendRecorded(env, "voice", "voiceFile", "voice") },
        "sendVideoCircle" to DataFetcher { env -> sendRecorded(env, "video_circle", "videoFile", "circles") },
        "createChat" to DataFetcher { env ->
            val me = env.caller()
            val input = env.arg<Map<String, Any?>>("input")
            val title = (input["title"] as String).trim().ifEmpty { throw GqlError("Укажите название чата") }
            val chat = Chat(UUID.randomUUID().toString(), title, input["description"] as String?, me.id, Instant.now())
            chat.members += ChatMember(UUID.randomUUID().toString(), me.id, "OWNER")
            (input["memberIds"] as List<*>).map { it as String }.filter { it != me.id && it in store.users }.distinct()
                .forEach { chat.members += ChatMember(UUID.randomUUID().toString(), it, "MEMBER") }
            store.chats += chat
            chat
        },
        "updateChat" to DataFetcher { env ->
            val chat = adminChat(env.caller(), env.arg("chatId"))
            val input = env.arg<Map<String, Any?>>("input")
            (input["title"] as String?)?.let { chat.title = it.trim().ifEmpty { throw GqlError("Укажите название чата") } }
            if (input.containsKey("description")) chat.description = (input["description"] as String?)?.takeIf { it.isNotBlank() }
            chat
        },
        "updateChatSettings" to DataFetcher { env ->
            val chat = adminChat(env.caller(), env.arg("chatId"))
            val input = env.arg<Map<String, Any?>>("settings")
            chat.settings.apply {
                allowSendMessages = input["allowSendMessages"] as Boolean? ?: allowSendMessages
                allowSendMedia = input["allowSendMedia"] as Boolean? ?: allowSendMedia
                allowAddMembers = input["allowAddMembers"] as Boolean? ?: allowAddMembers
                allowEditMessages = input["allowEditMessages"] as Boolean? ?: allowEditMessages
            }
            chat
        },
        "addChatMembers" to DataFetcher { env ->
            val me = env.caller()
            val chat = memberChat(me, env.arg("chatId"))
            if (!chat.settings.allowAddMembers && !isAdmin(chat, me)) throw GqlError("Недостаточно прав", "FORBIDDEN")
            env.arg<List<String>>("userIds").distinct().filter { id -> id in store.users && chat.members.none { it.userId == id } }
                .map { ChatMember(UUID.randomUUID().toString(), it, "MEMBER").also(chat.members::add) }
        },
        "removeChatMember" to DataFetcher { env ->
            val chat = adminChat(env.caller(), env.arg("chatId"))
            chat.members.remove(managedMember(chat, env.arg("userId")))
        },
        "promoteChatAdmin" to DataFetcher { env ->
            val chat = adminChat(env.caller(), env.arg("chatId"))
            managedMember(chat, env.arg("userId")).apply { role = "ADMIN" }
        },
        "demoteChatAdmin" to DataFetcher { env ->
            val chat = adminChat(env.caller(), env.arg("chatId"))
            managedMember(chat, env.arg("userId")).apply { role = "MEMBER" }
        },
        "leaveChat" to DataFetcher { env ->
            val me = env.caller()
            memberChat(me, env.arg("chatId")).members.removeIf { it.userId == me.id }
        },
        "deleteChat" to DataFetcher { env ->
            val me = env.caller()
            val chat = memberChat(me, env.arg("chatId"))
            if (chat.members.none { it.userId == me.id && it.role == "OWNER" }) throw GqlError("Удалить чат может только владелец", "FORBIDDEN")
            store.messages.removeIf { it.chatId == chat.id }
            store.chats.remove(chat)
        },
    )

    override val types: Map<String, Map<String, DataFetcher<*>>> = mapOf(
        "ChatMessage" to mapOf(
            "replyTo" to DataFetcher { env -> env.getSource<Message>()!!.replyToId?.let { id -> store.messages.find { it.id == id } } },
            "reactionCount" to DataFetcher { env -> env.getSource<Message>()!!.reactions.values.sumOf { it.size } },
            "reads" to DataFetcher { env -> env.getSource<Message>()!!.readBy.map { mapOf("userId" to it, "readAt" to null) } },
            "sender" to DataFetcher { env -> store.users[env.getSource<Message>()!!.senderId] },
            "receiver" to DataFetcher { env -> env.getSource<Message>()!!.receiverId?.let { store.users[it] } },
        ),
        "Chat" to mapOf(
            "type" to DataFetcher { "group" },
            "memberCount" to DataFetcher { env -> env.getSource<Chat>()!!.members.count { it.status == "active" } },
            "lastMessage" to DataFetcher { env -> lastMessage(env.getSource()!!) },
            "lastMessageAt" to DataFetcher { env -> lastMessageAt(env.getSource()!!) },
        ),
        "ChatMember" to mapOf(
            "user" to DataFetcher { env -> store.users[env.getSource<ChatMember>()!!.userId] },
        ),
    )

    /** Stores [message], tells both sides it arrived and each recipient its new unread count. */
    private fun deliver(message: Message): Message {
        if (readable(message).isBlank() && message.attachments.isEmpty()) throw GqlError("Пустое сообщение")
        store.messages += message
        val recipients = store.recipientsOf(message)
        realtime.publish("messageAdded", recipients + message.senderId, mapOf(
            "id" to message.id, "senderId" to message.senderId, "receiverId" to message.receiverId,
            "conversationId" to message.conversationId, "chatId" to message.chatId, "content" to message.content,
            "iv" to message.iv, "authTag" to message.authTag, "messageType" to message.messageType,
            "voiceDuration" to message.voiceDuration, "createdAt" to message.createdAt.toString(), "sender" to store.users[message.senderId],
        ))
        recipients.forEach { publishUnread(it, message.conversationId) }
        return message
    }

    /** A recorded voice message or circle: the uploaded file is kept under /uploads/<folder>/, which the app reads the kind from. */
    private fun sendRecorded(env: DataFetchingEnvironment, type: String, fileArg: String, folder: String): Message {
        val me = env.caller()
        val receiver = env.getArgument<String>("receiverId")?.let { store.users[it] }
            ?: throw GqlError("Получатель не найден", "NOT_FOUND")
        val file = env.arg<Upload>(fileArg)
        val conversation = dmConversation(me.id, receiver.id)
        return deliver(Message(
            UUID.randomUUID().toString(), conversation, me.id, receiver.id, "", Instant.now(), mutableSetOf(me.id),
            messageType = type, attachments = listOf(store.saveFile(folder, file.filename, file.contentType, file.bytes)),
            replyToId = replyTarget(env.getArgument("replyToId"), conversation),
        ).apply { voiceDuration = env.arg("duration") })
    }

    private fun isAdmin(chat: Chat, me: User): Boolean = chat.members.any { it.userId == me.id && it.role in setOf("OWNER", "ADMIN") }

    private fun adminChat(me: User, chatId: String): Chat =
        memberChat(me, chatId).also { if (!isAdmin(it, me)) throw GqlError("Недостаточно прав", "FORBIDDEN") }

    /** A member the admins may manage: anyone but the owner. */
    private fun managedMember(chat: Chat, userId: String): ChatMember {
        val member = chat.members.find { it.userId == userId } ?: throw GqlError("Участник не найден", "NOT_FOUND")
        if (member.role == "OWNER") throw GqlError("Владельца чата изменить нельзя", "FORBIDDEN")
        return member
    }

    private fun publishUnread(userId: String, conversation: String) {
        val count = store.messages.count { it.conversationId == conversation && userId in store.recipientsOf(it) && userId !in it.readBy }
        realtime.publish("unreadCountChanged", listOf(userId),
            mapOf("userId" to userId, "conversationId" to conversation, "unreadCount" to count))
    }

    private fun typing(me: User, conversation: String, isTyping: Boolean): Boolean {
        val users = store.typing.getOrPut(conversation) { mutableSetOf() }
        if (isTyping) users += me.id else users -= me.id
        return true
    }

    /** The newest [limit] messages older than the message [before], oldest first, and the cursor to the page before them. */
    private fun page(messages: List<Message>, env: DataFetchingEnvironment): Pair<List<Message>, String?> {
        val sorted = messages.sortedBy { it.createdAt }
        val before = env.getArgument<String>("before")?.let { id -> sorted.indexOfFirst { it.id == id } }?.takeIf { it >= 0 }
        val older = sorted.take(before ?: sorted.size)
        val page = older.takeLast(env.getArgument<Int>("limit") ?: 40)
        return page to page.firstOrNull()?.id?.takeIf { page.size < older.size }
    }

    private fun replyTarget(replyToId: String?, conversation: String): String? = replyToId?.also { id ->
        if (store.messages.none { it.id == id && it.conversationId == conversation }) throw GqlError("Сообщение для ответа не найдено", "NOT_FOUND")
    }

    private fun memberChat(me: User, chatId: String): Chat {
        val chat = store.chats.find { it.id == chatId } ?: throw GqlError("Чат не найден", "NOT_FOUND")
        if (chat.members.none { it.userId == me.id && it.status == "active" }) throw GqlError("Вы не участник этого чата", "FORBIDDEN")
        return chat
    }

    private fun checkConversation(me: User, conversation: String) {
        val dmUsers = conversation.takeIf { it.startsWith("DM_") }?.removePrefix("DM_")?.split("_")
        if (dmUsers != null) {
            if (me.id !in dmUsers) throw GqlError("Нет доступа к чужой переписке", "FORBIDDEN")
        } else {
            memberChat(me, conversation)
        }
    }

    private fun canRead(me: User, m: Message): Boolean = when (m.chatId) {
        null -> me.id == m.senderId || me.id == m.receiverId
        else -> store.chats.find { it.id == m.chatId }?.members?.any { it.userId == me.id && it.status == "active" } == true
    }

    private fun readableMessage(me: User, id: String): Message =
        store.messages.find { it.id == id }?.takeIf { canRead(me, it) } ?: throw GqlError("Сообщение не найдено", "NOT_FOUND")

    /** The text of a message: direct content comes base64-encoded from the app (seeded content is plain). */
    private fun readable(m: Message): String =
        if (m.chatId != null || m.iv.isNotEmpty()) m.content
        else runCatching { String(Base64.getDecoder().decode(m.content), Charsets.UTF_8) }.getOrDefault(m.content)

    private fun lastMessage(chat: Chat): Message? = store.messages.filter { it.chatId == chat.id }.maxByOrNull { it.createdAt }

    private fun lastMessageAt(chat: Chat): String = (lastMessage(chat)?.createdAt ?: chat.createdAt).toString()
}
