// Stand-in for the portal's database: an in-memory store seeded from stubs/seed.json. Every operation
// reads and changes it; nothing is written back to the seed file. Callers hold the store's lock
// (synchronized(store)) while they use it.
package ru.welberen.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.UUID
import javax.imageio.ImageIO

class Region(val id: String, val name: String)

class User(
    val id: String,
    var email: String,
    var password: String?,
    var firstName: String,
    var lastName: String,
    var phone: String?,
    var profileType: String,
    var regionId: String?,
    var profileCompleted: Boolean,
    /** The code the second login step expects; null when two-factor sign-in is off. */
    var twoFactorCode: String? = null,
    var profilePhoto: String? = null,
) {
    /** The role questionnaire last sent with updateProfile. */
    var profile: Map<String, Any?>? = null
    var lastSeen: Instant? = null
}

class Notification(
    val id: String, val userId: String, val type: String, val title: String, val message: String,
    var isRead: Boolean, val createdAt: Instant,
    val fromUserId: String? = null,
)

/** A public news item of the portal (newsList / news). */
class News(
    val id: String, val title: String, val lead: String?, val body: String?, val imageUrl: String?,
    val publishDate: Instant, val authorName: String?, val slug: String?, val visibility: String,
    val groupId: String? = null, val publishStatus: String = "PUBLISHED",
)

/** A friend request: PENDING until the recipient answers; an ACCEPTED one makes the two users friends. */
class FriendRequest(val id: String, val fromUserId: String, val toUserId: String, var status: String, val createdAt: Instant)

/**
 * A direct message, or a group chat's ([chatId] set, no [receiverId]); [conversationId] is `DM_<uidA>_<uidB>`
 * with the two ids sorted, or the chat's id. Direct content is kept as the app sends it (base64, empty iv/authTag).
 */
class Message(
    val id: String, val conversationId: String, val senderId: String, val receiverId: String?,
    var content: String, val createdAt: Instant, val readBy: MutableSet<String> = mutableSetOf(),
    val chatId: String? = null, var iv: String = "", var authTag: String = "", val messageType: String = "text",
    val attachments: List<String> = emptyList(), val replyToId: String? = null, val originalMessageId: String? = null,
) {
    var editedAt: Instant? = null
    var forwardCount = 0
    /** seconds, for a voice message or a video circle */
    var voiceDuration = 0
    /** emoji → the users who reacted with it, in the order they did */
    val reactions = LinkedHashMap<String, MutableList<String>>()
}

/** A group chat; [members] keep their role (OWNER, ADMIN, MODERATOR, MEMBER). */
class Chat(val id: String, var title: String, var description: String?, val createdBy: String, val createdAt: Instant) {
    val members = mutableListOf<ChatMember>()
    val settings = ChatSettings()
}

class ChatMember(val id: String, val userId: String, var role: String, var status: String = "active")

class ChatSettings {
    var allowSendMessages = true
    var allowSendMedia = true
    var allowSendPolls = true
    var allowAddMembers = true
    var allowEditMessages = true
    var allowDeleteMessages = false
    var silentMode = false
    var historyVisible = true
}

class RegistrationRequest(val id: String, val email: String, val fields: Map<String, Any?>, var status: String) {
    var emailConfirmed = false
}

/** A letter the portal would have e-mailed: a password-reset, set-password or confirm-e-mail link. */
class Mail(val to: String, val kind: String, val token: String) {
    var used = false

    companion object {
        const val RESET_PASSWORD = "reset-password"
        const val SET_PASSWORD = "set-password"
        const val CONFIRM_EMAIL = "confirm-email"
    }
}

class StoredFile(val contentType: String, val bytes: ByteArray)

class DeviceToken(val userId: String, val platform: String)

class Ota(val versionCode: Int, val versionName: String, val notes: String, val apk: ByteArray)

fun dmConversation(a: String, b: String) = "DM_" + listOf(a, b).sorted().joinToString("_")
/** A help-desk ticket of [userId] with its thread. */
class Ticket(val id: String, val userId: String, val subject: String, var status: String, val priority: String, var lastActivityAt: Instant) {
    val messages = mutableListOf<TicketMessage>()
}

class TicketMessage(val id: String, val ticketId: String, val senderId: String, val message: String, val createdAt: Instant)

/** A call from its offer to its end (rejected or ended by either side). */
class Call(val fromUserId: String, val toUserId: String)

/** A course payment. No payment provider answers here, so it stays pending and unpaid. */
class Payment(
    val id: String, val paymentId: String, val userId: String, val courseId: String, val amount: Double,
    val currency: String?, val description: String?, val confirmationUrl: String, val courseName: String,
) {
    val status = "PENDING"
    val paid = false
}

/** One attempt at a course test: the answers given so far, by question id. */
class TestAttempt(val id: String, val testId: String, val userId: String, val attemptNumber: Int) {
    var status = "IN_PROGRESS"
    val answers = HashMap<String, List<Any?>>()
}

/** A post in the feed, or in a group's wall when [groupId] is set; [sharedFromId] makes it a repost. */
class Post(
    val id: String, val authorId: String, val content: String, val createdAt: Instant,
    val isPrivate: Boolean = false, val sharedFromId: String? = null, val groupId: String? = null,
) {
    val media = mutableListOf<PostMedia>()
    val likedBy = mutableSetOf<String>()
}

/** A file attached to a post (served under [url]), liked on its own in the media viewer. */
class PostMedia(
    val id: String, val url: String, val type: String, val mime: String, val filename: String,
    val width: Int? = null, val height: Int? = null,
) {
    val likedBy = mutableSetOf<String>()
}

/** A comment on a post; [parentId] is the comment it answers. */
class Comment(
    val id: String, val postId: String, val authorId: String, val content: String, val createdAt: Instant,
    val parentId: String? = null,
) {
    val likedBy = mutableSetOf<String>()
}

/**
 * A group; [members] keep their role (OWNER, ADMIN, MODERATOR, MEMBER) by user id; [conversationId] is its
 * community chat.
 */
class Group(
    val id: String, val title: String, val description: String? = null, val type: String = "COMMUNITY",
    val visibility: String = "PUBLIC", val requireApprovalToJoin: Boolean = false, val conversationId: String? = null,
) {
    val members = LinkedHashMap<String, GroupMember>()
    val joinRequests = mutableListOf<JoinRequest>()
    val events = mutableListOf<GroupEvent>()
    val announcements = mutableListOf<Announcement>()
    val todos = mutableListOf<Todo>()
    var website: Website? = null
}

class GroupMember(val id: String, val userId: String, var role: String, val joinedAt: Instant)

/** A request to join a group that needs approval: PENDING until an admin answers. */
class JoinRequest(val id: String, val userId: String, var status: String, val createdAt: Instant)

class GroupEvent(
    val id: String, val title: String, val description: String?, val startTime: String, val location: String?,
) {
    val attendees = mutableSetOf<String>()
}

class Announcement(
    val id: String, val title: String, val content: String?, val priority: String, val authorId: String, val createdAt: Instant,
)

class Todo(
    val id: String, val title: String, val description: String?, var status: String, val priority: String,
    val creatorId: String, val createdAt: Instant,
)

class Website(val id: String, val groupId: String, val subdomain: String, val title: String, val pages: List<Map<String, Any?>>)

/** A story; the story strip shows those not yet expired. A live broadcast is a story of type LIVE until it ends. */
class Story(
    val id: String, val authorId: String, val createdAt: Instant, val expiresAt: Instant,
    val type: String = "PHOTO", val caption: String? = null, val visibility: String = "PUBLIC",
    val media: StoryMedia? = null, val allowReactions: Boolean = true,
) {
    val isLive get() = type == "LIVE"
    val views = mutableListOf<StoryView>()
    /** At most one per user: a new reaction replaces the user's old one. */
    val reactions = mutableListOf<StoryReaction>()
}

class StoryMedia(val id: String, val filePath: String)
class StoryView(val id: String, val userId: String, val createdAt: Instant)
class StoryReaction(val id: String, val userId: String, val type: String, val createdAt: Instant)

/** An audio track of [ownerId]'s music, its file served under [filePath]; [duration] in seconds. */
class Track(
    val id: String, val ownerId: String, val title: String?, val artist: String?, val fileName: String,
    val filePath: String, val mimeType: String, val duration: Double?, val createdAt: Instant,
)

class Store(seedFile: File) {
    val regions = mutableListOf<Region>()
    val users = LinkedHashMap<String, User>()
    val notifications = mutableListOf<Notification>()
    val messages = mutableListOf<Message>()
    val chats = mutableListOf<Chat>()
    /** conversation id → the users typing in it now */
    val typing = HashMap<String, MutableSet<String>>()
    val invites = mutableSetOf<String>()
    val registrations = mutableListOf<RegistrationRequest>()
    val outbox = mutableListOf<Mail>()
    val files = HashMap<String, StoredFile>()
    val deviceTokens = HashMap<String, DeviceToken>()
    val news = mutableListOf<News>()
    val friendRequests = mutableListOf<FriendRequest>()
    val groups = mutableListOf<Group>()
    val posts = mutableListOf<Post>()
    val comments = mutableListOf<Comment>()
    val stories = mutableListOf<Story>()
    var ota: Ota

    /** The knowledge base, the TOS catalog (with each TOS's public news, documents, votings and events)
     *  and the course programmes: read-only, kept as the seed's JSON objects. */
    val helpArticles = mutableListOf<Map<String, Any?>>()
    val tos = mutableListOf<Map<String, Any?>>()
    val courses = mutableListOf<Map<String, Any?>>()
    val tickets = mutableListOf<Ticket>()
    /** course id → the ids of its students */
    val enrollments = HashMap<String, MutableSet<String>>()
    val payments = mutableListOf<Payment>()
    val testAttempts = mutableListOf<TestAttempt>()
    val calls = mutableListOf<Call>()
    val tracks = mutableListOf<Track>()

    init {
        val seed = ObjectMapper().readTree(seedFile)
        seed.path("regions").forEach { regions += Region(it.text("id")!!, it.text("name")!!) }
        seed.path("users").forEach {
            val user = User(
                id = it.text("id")!!, email = it.text("email")!!, password = it.text("password"),
                firstName = it.text("firstName")!!, lastName = it.text("lastName")!!, phone = it.text("phone"),
                profileType = it.text("profileType") ?: "USER", regionId = it.text("regionId"),
                profileCompleted = it.path("profileCompleted").asBoolean(true),
                twoFactorCode = it.text("twoFactorCode"), profilePhoto = it.text("profilePhoto"),
            )
            users[user.id] = user
        }
        seed.path("notifications").forEach {
            notifications += Notification(
                it.text("id")!!, it.text("userId")!!, it.text("type") ?: "SYSTEM", it.text("title")!!,
                it.text("message")!!, it.path("isRead").asBoolean(false), Instant.parse(it.text("createdAt")!!),
                it.text("fromUserId"),
            )
        }
        seed.path("news").forEach {
            news += News(
                it.text("id")!!, it.text("title")!!, it.text("lead"), it.text("body"), it.text("imageUrl"),
                Instant.parse(it.text("publishDate")!!), it.text("authorName"), it.text("slug"), it.text("visibility") ?: "PUBLIC",
            )
        }
        seed.path("friendRequests").forEach {
            friendRequests += FriendRequest(
                it.text("id")!!, it.text("fromUserId")!!, it.text("toUserId")!!, it.text("status")!!,
                Instant.parse(it.text("createdAt")!!),
            )
        }
        seed.path("invites").forEach { invites += it.asText() }
        seed.path("chats").forEach { c ->
            val chat = Chat(c.text("id")!!, c.text("title")!!, c.text("description"), c.text("createdBy")!!,
                Instant.parse(c.text("createdAt")!!))
            c.path("members").forEach { chat.members += ChatMember(it.text("id")!!, it.text("userId")!!, it.text("role")!!) }
            chats += chat
        }
        seed.path("messages").forEach { m ->
            val chatId = m.text("chatId")
            val sender = m.text("senderId")!!
            val receiver = m.text("receiverId")
            val message = Message(
                m.text("id")!!, chatId ?: dmConversation(sender, receiver!!), sender, receiver, m.text("content")!!,
                Instant.parse(m.text("createdAt")!!), m.path("readBy").map { it.asText() }.toMutableSet(),
                chatId = chatId, replyToId = m.text("replyToId"),
            )
            m.path("reactions").fields().forEach { (emoji, users) -> message.reactions[emoji] = users.map { it.asText() }.toMutableList() }
            messages += message
        }
        seed.path("helpContent").forEach { helpArticles += it.toMap() }
        seed.path("tickets").forEach { t ->
            val ticket = Ticket(t.text("id")!!, t.text("userId")!!, t.text("subject")!!, t.text("status")!!,
                t.text("priority") ?: "MEDIUM", Instant.parse(t.text("lastActivityAt")!!))
            t.path("messages").forEach {
                ticket.messages += TicketMessage(it.text("id")!!, ticket.id, it.text("senderId")!!, it.text("message")!!,
                    Instant.parse(it.text("createdAt")!!))
            }
            tickets += ticket
        }
        seed.path("tos").forEach { tos += it.toMap() }
        seed.path("courses").forEach { c ->
            courses += c.toMap()
            enrollments[c.text("id")!!] = c.path("studentIds").map { it.asText() }.toMutableSet()
        }
        seed.path("groups").forEach { g ->
            val group = Group(
                g.text("id")!!, g.text("title")!!, g.text("description"), g.text("type") ?: "COMMUNITY",
                g.text("visibility") ?: "PUBLIC", g.path("requireApprovalToJoin").asBoolean(false), g.text("conversationId"),
            )
            g.path("members").forEach {
                group.members[it.text("userId")!!] = GroupMember(it.text("id")!!, it.text("userId")!!, it.text("role")!!,
                    Instant.parse(it.text("joinedAt")!!))
            }
            g.path("joinRequests").forEach {
                group.joinRequests += JoinRequest(it.text("id")!!, it.text("userId")!!, "PENDING", Instant.parse(it.text("createdAt")!!))
            }
            g.path("events").forEach {
                val event = GroupEvent(it.text("id")!!, it.text("title")!!, it.text("description"), it.text("startTime")!!, it.text("location"))
                it.path("attendees").forEach { id -> event.attendees += id.asText() }
                group.events += event
            }
            g.path("announcements").forEach {
                group.announcements += Announcement(it.text("id")!!, it.text("title")!!, it.text("content"),
                    it.text("priority") ?: "NORMAL", it.text("authorId")!!, Instant.parse(it.text("createdAt")!!))
            }
            g.path("todos").forEach {
                group.todos += Todo(it.text("id")!!, it.text("title")!!, it.text("description"), it.text("status")!!,
                    it.text("priority") ?: "MEDIUM", it.text("creatorId")!!, Instant.parse(it.text("createdAt")!!))
            }
            g.path("website").takeIf { !it.isMissingNode }?.let {
                group.website = Website(it.text("id")!!, group.id, it.text("subdomain")!!, it.text("title")!!, it.path("pages").map { p -> p.toMap() })
            }
            g.path("news").forEach {
                news += News(
                    it.text("id")!!, it.text("title")!!, it.text("lead"), it.text("body"), null, Instant.parse(it.text("publishDate")!!),
                    it.text("authorName"), null, it.text("visibility") ?: "GROUP_ONLY", group.id,
                )
            }
            groups += group
        }
        seed.path("posts").forEach {
            val post = Post(
                it.text("id")!!, it.text("authorId")!!, it.text("content").orEmpty(), Instant.parse(it.text("createdAt")!!),
                it.path("isPrivate").asBoolean(false), it.text("sharedFromId"), it.text("groupId"),
            )
            // Seeded photos are small solid-colour PNGs, stored like uploads.
            it.path("media").forEach { m ->
                val name = m.text("filename")!!
                val url = saveFile("posts", name, "image/png", solidPng(m.text("color")!!.toInt(16)))
                post.media += PostMedia(m.text("id")!!, url, "IMAGE", "image/png", name, SEED_PHOTO_WIDTH, SEED_PHOTO_HEIGHT)
            }
            it.path("likedBy").forEach { id -> post.likedBy += id.asText() }
            posts += post
        }
        seed.path("comments").forEach {
            val comment = Comment(
                it.text("id")!!, it.text("postId")!!, it.text("authorId")!!, it.text("content")!!,
                Instant.parse(it.text("createdAt")!!), it.text("parentId"),
            )
            it.path("likedBy").forEach { id -> comment.likedBy += id.asText() }
            comments += comment
        }
        seed.path("stories").forEach {
            val createdAt = Instant.now().minus(Duration.ofHours(it.path("hoursAgo").asLong()))
            val type = it.text("type") ?: "PHOTO"
            // A seeded photo is a solid-colour PNG; a seeded video is a few stand-in bytes (nothing here plays it).
            val media = it.text("filename")?.let { name ->
                val url = if (type == "VIDEO") saveFile("stories", name, "video/mp4", "stand-in video".toByteArray())
                else saveFile("stories", name, "image/png", solidPng(it.text("color")!!.toInt(16)))
                StoryMedia(UUID.randomUUID().toString(), url)
            }
            val story = Story(it.text("id")!!, it.text("authorId")!!, createdAt, createdAt.plus(Duration.ofDays(1)), type,
                it.text("caption"), it.text("visibility") ?: "PUBLIC", media)
            it.path("viewedBy").forEach { v -> story.views += StoryView(UUID.randomUUID().toString(), v.asText(), createdAt.plusSeconds(600)) }
            it.path("reactions").forEach { r ->
                story.reactions += StoryReaction(UUID.randomUUID().toString(), r.text("userId")!!, r.text("type")!!, createdAt.plusSeconds(900))
            }
            stories += story
        }
        // Seeded avatars are solid-colour PNGs and seeded tracks short tones, stored like uploads.
        seed.path("users").forEach { u ->
            u.text("photoColor")?.let { users[u.text("id")]!!.profilePhoto = saveFile("avatars", "avatar.png", "image/png", solidPng(it.toInt(16))) }
        }
        seed.path("tracks").forEach {
            val seconds = it.path("duration").asInt()
            tracks += Track(
                it.text("id")!!, it.text("ownerId")!!, it.text("title"), it.text("artist"), it.text("fileName")!!,
                saveFile("music", it.text("fileName")!!, "audio/wav", toneWav(seconds)), "audio/wav", seconds.toDouble(),
                Instant.parse(it.text("createdAt")!!),
            )
        }
        val o = seed.path("ota")
        ota = Ota(o.path("versionCode").asInt(), o.text("versionName") ?: "", o.text("notes") ?: "",
            (o.text("apk") ?: "").toByteArray())
    }

    fun userByEmail(email: String): User? = users.values.find { it.email.equals(email.trim(), ignoreCase = true) }

    /** Puts a letter with a fresh token in the outbox and returns the token. */
    fun mail(to: String, kind: String): String {
        val token = UUID.randomUUID().toString().replace("-", "")
        outbox += Mail(to, kind, token)
        return token
    }

    /** The unused letter of one of [kinds] holding [token], marked used; null if there is none. */
    fun consumeMail(token: String, vararg kinds: String): Mail? =
        outbox.find { it.token == token && it.kind in kinds && !it.used }?.also { it.used = true }

    /** Keeps an uploaded file and returns the path it is served under, e.g. /uploads/avatars/<id>.jpg. */
    fun saveFile(folder: String, filename: String, contentType: String, bytes: ByteArray): String {
        val ext = filename.substringAfterLast('.', "").takeIf { it.isNotBlank() && it.length <= 5 }
        val path = "/uploads/$folder/${UUID.randomUUID()}" + (ext?.let { ".$it" } ?: "")
        files[path] = StoredFile(contentType, bytes)
        return path
    }

    /** The users a message is for: the receiver of a direct one, the other active members of a chat's. */
    fun recipientsOf(m: Message): List<String> = when (m.chatId) {
        null -> listOfNotNull(m.receiverId)
        else -> chats.find { it.id == m.chatId }?.members.orEmpty().filter { it.status == "active" && it.userId != m.senderId }
            .map { it.userId }
    }

    private fun JsonNode.text(field: String): String? = get(field)?.takeUnless { it.isNull }?.asText()

    @Suppress("UNCHECKED_CAST")
    private fun JsonNode.toMap(): Map<String, Any?> = ObjectMapper().convertValue(this, Map::class.java) as Map<String, Any?>

    private fun solidPng(rgb: Int): ByteArray {
        val image = BufferedImage(SEED_PHOTO_WIDTH, SEED_PHOTO_HEIGHT, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until SEED_PHOTO_WIDTH) for (y in 0 until SEED_PHOTO_HEIGHT) image.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** A mono 8-bit 8 kHz WAV of [seconds] of a 440 Hz tone. */
    private fun toneWav(seconds: Int): ByteArray {
        val rate = 8000
        val samples = ByteArray(rate * seconds) { i -> (128 + 60 * Math.sin(2 * Math.PI * 440 * i / rate)).toInt().toByte() }
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + samples.size).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(samples.size)
        return header.array() + samples
    }

    companion object {
        const val SEED_PHOTO_WIDTH = 16
        const val SEED_PHOTO_HEIGHT = 12
    }
}
