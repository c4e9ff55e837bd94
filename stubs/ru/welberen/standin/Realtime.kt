// Stand-in for the portal's GraphQL websocket (protocol graphql-transport-ws): connection_init with the
// bearer in its payload → connection_ack; subscribe / complete; ping → pong. Each subscription is run by
// graphql-java against stubs/schema.graphqls, and [Realtime.publish] pushes an event to the
// subscriptions of the users it concerns, each shaped by its own selection.
package ru.welberen.standin

import graphql.ExecutionResult
import graphql.schema.DataFetcher
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.reactivestreams.Publisher
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

class Realtime(private val store: Store, private val tokens: Tokens, private val engine: () -> GraphQlEngine) {
    private val connections = CopyOnWriteArraySet<Connection>()

    /** The answer to a websocket upgrade on /graphql. */
    fun upgrade(): MockResponse = MockResponse().withWebSocketUpgrade(Connection())
        .setHeader("Sec-WebSocket-Protocol", "graphql-transport-ws")

    /** Sends [event] to every open [field] subscription of the users in [userIds]. */
    fun publish(field: String, userIds: Collection<String>, event: Any) {
        for (connection in connections) {
            if (connection.userId !in userIds) continue
            connection.streams.values.filter { it.field == field }.forEach { it.push(event) }
        }
    }

    /** Whether [userId] has an open [field] subscription, so an event published now reaches that user's app. */
    fun isSubscribed(userId: String, field: String): Boolean =
        connections.any { it.userId == userId && it.streams.values.any { stream -> stream.field == field } }

    private inner class Connection : WebSocketListener() {
        @Volatile var userId: String? = null
        val streams = ConcurrentHashMap<String, EventStream>()

        /**
         * Nothing in this stub closes a socket that never sends connection_init, whereas the
         * graphql-transport-ws protocol has the server close such a socket with 4408 once its
         * initialisation timeout passes.
         */
        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = runCatching { JSON.readTree(text) }.getOrNull()
            if (msg == null) {
                webSocket.close(4400, "Invalid message")
                return
            }
            val id = msg.path("id").asText("")
            when (msg.path("type").asText()) {
                "connection_init" -> {
                    val bearer = msg.path("payload").path("authorization").asText("").removePrefix("Bearer ").trim()
                    val user = synchronized(store) { tokens.userOf(bearer) }
                    when {
                        userId != null -> webSocket.close(4429, "Too many initialisation requests")
                        user == null -> webSocket.close(4403, "Forbidden")
                        else -> {
                            userId = user.id
                            connections += this
                            send(webSocket, mapOf("type" to "connection_ack"))
                        }
                    }
                }
                "ping" -> send(webSocket, mapOf("type" to "pong"))
                "pong" -> Unit
                "subscribe" -> when {
                    userId == null -> webSocket.close(4401, "Unauthorized")
                    streams.containsKey(id) -> webSocket.close(4409, "Subscriber for $id already exists")
                    else -> {
                        val payload = msg.path("payload")
                        @Suppress("UNCHECKED_CAST")
                        val variables = payload.get("variables")?.takeIf { it.isObject }
                            ?.let { JSON.convertValue(it, Map::class.java) as Map<String, Any?> } ?: emptyMap()
                        subscribe(webSocket, id, payload.path("query").asText(), variables)
                    }
                }
                "complete" -> streams.remove(id)?.cancel()
                else -> webSocket.close(4400, "Unknown message type")
            }
        }

        private fun subscribe(webSocket: WebSocket, id: String, query: String, variables: Map<String, Any?>) {
            val stream = EventStream()
            val result = synchronized(store) {
                engine().execute(query, variables, store.users[userId], mapOf(EventStream.CONTEXT_KEY to stream))
            }
            val events = result.getData<Publisher<ExecutionResult>?>()
            if (result.errors.isNotEmpty() || events == null) {
                send(webSocket, mapOf("id" to id, "type" to "error", "payload" to result.toSpecification()["errors"]))
                return
            }
            streams[id] = stream
            events.subscribe(object : Subscriber<ExecutionResult> {
                override fun onSubscribe(s: Subscription) = s.request(Long.MAX_VALUE)
                override fun onNext(r: ExecutionResult) =
                    send(webSocket, mapOf("id" to id, "type" to "next", "payload" to r.toSpecification()))
                override fun onError(t: Throwable) =
                    send(webSocket, mapOf("id" to id, "type" to "error", "payload" to listOf(mapOf("message" to t.toString()))))
                override fun onComplete() = send(webSocket, mapOf("id" to id, "type" to "complete"))
            })
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop()

        private fun drop() {
            connections -= this
            streams.values.forEach { it.cancel() }
            streams.clear()
        }

        private fun send(webSocket: WebSocket, message: Map<String, Any?>) {
            webSocket.send(JSON.writeValueAsString(message))
        }
    }

    companion object {
        /** The Subscription fields: each hands graphql-java the stream of the subscribe it runs for. */
        val fetchers: Map<String, DataFetcher<*>> = listOf(
            "notificationCreated", "friendRequestChanged", "unreadCountChanged", "messageAdded", "newsAdded", "callSignal",
        ).associateWith {
            DataFetcher { env ->
                env.caller()
                val stream = env.graphQlContext.get<EventStream?>(EventStream.CONTEXT_KEY)
                    ?: throw GqlError("Подписки доступны только через websocket", "BAD_REQUEST")
                stream.also { it.field = env.field.name }
            }
        }
    }
}

/** The events of one subscription, handed out as the subscriber requests them. */
class EventStream : Publisher<Any> {
    @Volatile var field = ""
    private var subscriber: Subscriber<in Any>? = null
    private var demand = 0L
    private val queue = ArrayDeque<Any>()

    override fun subscribe(s: Subscriber<in Any>) {
        synchronized(this) { subscriber = s }
        s.onSubscribe(object : Subscription {
            // A request of zero or fewer items raises no error in this stub: zero adds nothing and
            // a negative count lowers the demand. The Reactive Streams rules instead require
            // onError with an IllegalArgumentException for any n <= 0.
            override fun request(n: Long) {
                synchronized(this@EventStream) { demand = if (demand + n < 0) Long.MAX_VALUE else demand + n }
                drain()
            }

            override fun cancel() = this@EventStream.cancel()
        })
    }

    fun push(event: Any) {
        synchronized(this) { queue.addLast(event) }
        drain()
    }

    fun cancel() = synchronized(this) {
        subscriber = null
        queue.clear()
    }

    private fun drain() {
        while (true) {
            val (s, event) = synchronized(this) {
                val s = subscriber
                if (s == null || demand == 0L || queue.isEmpty()) return
                demand--
                s to queue.removeFirst()
            }
            s.onNext(event)
        }
    }

    companion object {
        const val CONTEXT_KEY = "eventStream"
    }
}
