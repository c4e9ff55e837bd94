package ru.welberen.mobile.network

import android.util.Log
import org.json.JSONObject
import ru.welberen.mobile.data.optStringOrNull
import ru.welberen.mobile.push.LocalPushNotifier
import ru.welberen.mobile.ui.calls.CallSession

/**
 * Realtime hub over the backend GraphQL WebSocket subscriptions:
 *  - [Events.onNotificationCreated] → new notification
 *  - [Events.onFriendRequestChanged] → friend request changed
 *  - [Events.onMessageActivity] / [Events.onMessageReceived] → new message
 *  - [Events.onUnreadCountChanged] → unread counter of a conversation
 *  - [Events.onNewsAdded] → published news
 *  - [Events.onIncomingCall] / [Events.onCallEnded] → call signals
 * Subscriptions are started together and stopped together.
 */
class RealtimeHub(
    tokenProvider: () -> String?,
    private val userIdProvider: () -> String? = { null },
) {
    // The events of the current start call, told when the socket is acknowledged.
    private var events: Events? = null
    private val ws = GraphQlWs(tokenProvider, onConnected = { events?.onConnected() })
    // Holds the ids from the current start call. It is emptied only by stop.
    private val subIds = mutableListOf<String>()

    fun start(events: Events) {
        // Clears any previous subscription set first, so calling start twice does not leave
        // duplicate handlers delivering each event twice.
        stop()
        this.events = events
        Log.i(TAG, "starting subscriptions")
        subIds += ws.subscribe(
            """
            subscription NotificationCreated {
              notificationCreated {
                id
                userId
                type
                title
                message
                priority
                createdAt
              }
            }
            """.trimIndent()
        ) { data ->
            val n = data.optJSONObject("notificationCreated") ?: return@subscribe
            Log.i(TAG, "notificationCreated ${n.optString("id")}")
            events.onNotificationCreated(
                title = n.optString("title").ifBlank { null },
                message = n.optString("message").ifBlank { null },
            )
        }
        subIds += ws.subscribe(
            """
            subscription FriendRequestChanged {
              friendRequestChanged {
                id
                status
                action
                fromUser { id }
                toUser { id }
              }
            }
            """.trimIndent()
        ) { data ->
            if (data.has("friendRequestChanged")) {
                Log.i(TAG, "friendRequestChanged")
                events.onFriendRequestChanged()
            }
        }
        // Unread counter per conversation; events for other users are skipped
        // when the current user is known.
        subIds += ws.subscribe(
            """
            subscription UnreadCountChanged {
              unreadCountChanged {
                userId
                conversationId
                unreadCount
              }
            }
            """.trimIndent()
        ) { data ->
            val row = data.optJSONObject("unreadCountChanged") ?: return@subscribe
            val forUser = row.optString("userId")
            val me = userIdProvider()
            // The event is dropped only when both the current user and the event's userId are
            // known and differ. If either is blank, the event passes. For example, me="u1" with
            // userId="u2" is skipped, but me=null or userId="" is delivered.
            if (!me.isNullOrBlank() && forUser.isNotBlank() && forUser != me) return@subscribe
            val convId = row.optString("conversationId")
            // Events without a conversation id cannot be routed and are dropped.
            if (convId.isBlank()) return@subscribe
            // A missing or non-numeric unreadCount is reported as 0.
            val count = row.optInt("unreadCount", 0)
            Log.i(TAG, "unreadCountChanged conv=$convId count=$count")
            events.onUnreadCountChanged(convId, count)
        }
        subIds += ws.subscribe(
            """
            subscription MessageAdded {
              messageAdded {
                id
                senderId
                receiverId
                conversationId
                chatId
                content
                iv
                authTag
                messageType
                voiceDuration
                createdAt
                sender {
                  id
                  firstName
                  lastName
                  profilePhoto
                }
              }
            }
            """.trimIndent()
        ) { data ->
            val m = data.optJSONObject("messageAdded") ?: return@subscribe
            Log.i(TAG, "messageAdded id=${m.optString("id")}")
            // This fires for every messageAdded, including our own outgoing messages. Only
            // dispatchMessageReceived filters out the current user's messages.
            events.onMessageActivity()
            dispatchMessageReceived(m, events)
        }
        subIds += ws.subscribe(
            """
            subscription NewsAdded {
              newsAdded {
                id
                title
                lead
                imageUrl
                publishStatus
                posted
              }
            }
            """.trimIndent()
        ) { data ->
            val news = data.optJSONObject("newsAdded") ?: return@subscribe
            // Uppercased so the PUBLISHED comparison ignores case.
            val status = news.optString("publishStatus").uppercase()
            val posted = news.optBoolean("posted", false)
            // News passes when the status is blank, equals PUBLISHED, or posted is true. For
            // example, status "draft" with posted=false is ignored, while "draft" with posted=true
            // is delivered.
            if (status.isNotBlank() && status != "PUBLISHED" && !posted) {
                Log.i(TAG, "newsAdded ignored (status=$status)")
                return@subscribe
            }
            Log.i(TAG, "newsAdded id=${news.optString("id")}")
            events.onNewsAdded(
                newsId = news.optString("id").ifBlank { null },
                title = news.optString("title").ifBlank { null },
                lead = news.optStringOrNull("lead"),
                imageUrl = news.optStringOrNull("imageUrl"),
            )
        }
        // Call signals: incoming OFFER and call-ending signals.
        subIds += ws.subscribe(
            """
            subscription CallSignal {
              callSignal {
                fromUserId
                toUserId
                type
                data
                timestamp
              }
            }
            """.trimIndent()
        ) { data ->
            val signal = data.optJSONObject("callSignal") ?: return@subscribe
            // Uppercased so that lowercase types still match the cases below.
            val type = signal.optString("type").uppercase()
            val fromUserId = signal.optString("fromUserId")
            val toUserId = signal.optString("toUserId")
            if (fromUserId.isBlank()) return@subscribe
            // Ignore our own signals.
            val me = userIdProvider()?.takeIf { it.isNotBlank() }
            // Own signals can only be recognised once the user id is known. With no id, every
            // signal with a non-blank sender goes on to the type checks.
            if (!me.isNullOrBlank() && fromUserId == me) {
                Log.i(TAG, "callSignal $type ignored (own signal)")
                return@subscribe
            }
            when (type) {
                "OFFER" -> {
                    // Only offers addressed to the current user are accepted.
                    if (!me.isNullOrBlank() && toUserId.isNotBlank() && toUserId != me) {
                        Log.i(TAG, "callSignal OFFER ignored (not for me)")
                        return@subscribe
                    }
                    // Skip when a call is already active.
                    if (CallSession.shouldIgnoreIncoming(fromUserId, me)) {
                        Log.i(TAG, "callSignal OFFER ignored (call already active / self)")
                        return@subscribe
                    }
                    val raw = signal.optString("data")
                    // The kind is a substring test: any "video" in the raw data, in any case,
                    // gives "video". Everything else, including empty data, gives "audio".
                    val kind = if (raw.contains("video", ignoreCase = true)) "video" else "audio"
                    Log.i(TAG, "callSignal OFFER from=$fromUserId kind=$kind")
                    events.onIncomingCall(fromUserId, kind, raw)
                }
                "REJECT",
                "END_CALL",
                "END",
                "CANCEL",
                "HANGUP" -> {
                    Log.i(TAG, "callSignal $type from=$fromUserId to=$toUserId")
                    // End signals are not checked against toUserId. Any of these five types from
                    // another sender reports that sender's id.
                    events.onCallEnded(fromUserId)
                }
                // Other signal types are ignored.
                else -> Unit
            }
        }
    }

    // The title falls back to "Сообщение" when the sender object or both of its names are missing
    // or blank.
    private fun dispatchMessageReceived(m: JSONObject, events: Events) {
        val senderId = m.optString("senderId")
        // Skip our own outgoing messages.
        val me = userIdProvider()
        // With no known user id, even our own messages reach onMessageReceived.
        if (!me.isNullOrBlank() && senderId == me) return
        val sender = m.optJSONObject("sender")
        val name = listOfNotNull(
            sender?.optString("firstName")?.takeIf { it.isNotBlank() },
            sender?.optString("lastName")?.takeIf { it.isNotBlank() },
        ).joinToString(" ").ifBlank { "Сообщение" }
        // Readable preview built from the message fields.
        val body = LocalPushNotifier.previewBody(
            content = m.optString("content").ifBlank { null },
            messageType = m.optString("messageType").ifBlank { null },
            voiceDuration = if (m.has("voiceDuration") && !m.isNull("voiceDuration")) {
                // Reached only when the key is present and not JSON null, so a missing duration
                // stays null instead of becoming 0.
                m.optInt("voiceDuration")
            } else null,
            iv = m.optString("iv").ifBlank { null },
            authTag = m.optString("authTag").ifBlank { null },
        )
        events.onMessageReceived(
            title = name,
            body = body,
            conversationId = m.optString("conversationId"),
            // optString turns a JSON null into "null"; a direct message has no chat.
            chatId = if (m.isNull("chatId")) "" else m.optString("chatId"),
            senderId = senderId,
            messageId = m.optString("id"),
            // Sender's profile photo, if any (a JSON null too reads as none).
            senderAvatar = sender?.takeUnless { it.isNull("profilePhoto") }?.optString("profilePhoto")?.ifBlank { null },
        )
    }

    fun stop() {
        // The socket is disconnected even when nothing was subscribed, so stop always leaves the
        // connection closed.
        if (subIds.isEmpty()) {
            ws.disconnect()
            return
        }
        Log.i(TAG, "stopping subscriptions")
        // Each id returned by subscribe is unsubscribed once before the list is cleared.
        subIds.toList().forEach(ws::unsubscribe)
        subIds.clear()
        ws.disconnect()
    }

    // onConnected, onCallEnded, onIncomingCall and onMessageReceived have empty defaults. The other callbacks
    // must be implemented.
    interface Events {
        /** The socket is acknowledged, after the first connect and after each reconnect. */
        fun onConnected() {}
        fun onNotificationCreated(title: String?, message: String?)
        fun onFriendRequestChanged()
        fun onMessageActivity()
        fun onNewsAdded(newsId: String? = null, title: String? = null, lead: String? = null, imageUrl: String? = null)
        fun onCallEnded(fromUserId: String) {}

        /**
         * Incoming call (CallSignal OFFER).
         * callKind: "audio" or "video" (parsed from signal.data string).
         * data: raw signal.data string.
         */
        fun onIncomingCall(fromUserId: String, callKind: String, data: String?) {}

        /**
         * New incoming message from another user. [senderAvatar] is the sender's
         * profile photo, or null when it is missing.
         */
        fun onMessageReceived(
            title: String,
            body: String,
            conversationId: String,
            chatId: String,
            senderId: String,
            messageId: String,
            senderAvatar: String?,
        ) {}

        /**
         * Unread counter of the conversation [conversationId] for the current user.
         */
        fun onUnreadCountChanged(conversationId: String, unreadCount: Int)
    }

    companion object {
        private const val TAG = "RealtimeHub"
    }
}
