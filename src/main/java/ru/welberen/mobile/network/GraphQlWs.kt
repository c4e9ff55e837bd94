package ru.welberen.mobile.network

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.ranges.coerceAtMost
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import ru.welberen.mobile.data.portalUrl

/**
 * GraphQL-over-WebSocket client implementing the `graphql-transport-ws`
 * sub-protocol.
 *
 * Flow: open socket with `Sec-WebSocket-Protocol: graphql-transport-ws` →
 * send `connection_init` with auth → wait for `connection_ack` → send
 * `subscribe` messages → server pushes `next` messages → match by id.
 *
 * Reconnects with exponential backoff when the socket drops while
 * subscriptions are active; resends `subscribe` for every active
 * subscription after each reconnect.
 */
class GraphQlWs(
  private val tokenProvider: () -> String?,
  private val url: String = portalUrl("wss://portal.chat-service.example/graphql"),
  private val onConnected: () -> Unit = {},
) {
  fun interface Listener { fun onData(payload: JSONObject) }

  private val client = OkHttpClient.Builder()
    .pingInterval(20, TimeUnit.SECONDS)
    .readTimeout(0, TimeUnit.MILLISECONDS)  // long-lived socket
    .build()

  private var socket: WebSocket? = null
  private val mainHandler = Handler(Looper.getMainLooper())
  private val ready = AtomicBoolean(false)
  private val intentionalClose = AtomicBoolean(false)
  private val reconnectAttempt = AtomicInteger(0)

  /** Active subscriptions: id → (query, variables, listener). Replayed on reconnect. */
  private val subscriptions = ConcurrentHashMap<String, Triple<String, JSONObject?, Listener>>()

  /**
   * Lazily establish the socket. Skipped without an auth token; the token is sent
   * in the `Authorization` header and in the `connection_init` payload.
   */
  @Synchronized
  fun connect() {
    // A non-null socket means one is opening or open, so repeated subscribe calls share it.
    if (socket != null) return
    // Clears a previous disconnect so that later drops reconnect again.
    intentionalClose.set(false)
    val token = tokenProvider()
    if (token.isNullOrBlank()) {
      Log.w(TAG, "connect skipped: no auth token")
      return
    }
    Log.i(TAG, "connecting to $url")
    val req = Request.Builder()
      .url(url)
      // graphql-transport-ws sub-protocol.
      .header("Sec-WebSocket-Protocol", "graphql-transport-ws")
      .header("Authorization", "Bearer $token")
      .build()
    socket = client.newWebSocket(req, object : WebSocketListener() {
      override fun onOpen(ws: WebSocket, response: Response) {
        Log.i(TAG, "socket open, sending connection_init")
        val init = JSONObject()
          .put("type", "connection_init")
          .put("payload", JSONObject().put("authorization", "Bearer $token"))
        ws.send(init.toString())
      }

      override fun onMessage(ws: WebSocket, text: String) {
        // Frames that are not JSON objects are ignored.
        val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (msg.optString("type")) {
          "connection_ack" -> {
            Log.i(TAG, "connection_ack, resubscribing ${subscriptions.size} subs")
            // Under the lock subscribe() holds, so a subscription is sent either here or there,
            // never twice.
            synchronized(this@GraphQlWs) {
              ready.set(true)
              // The backoff resets only on ack, so a socket that opens but is never acknowledged
              // keeps lengthening the delay.
              reconnectAttempt.set(0)
              // Replay every active subscription on fresh connection.
              subscriptions.forEach { (id, triple) ->
                sendSubscribe(ws, id, triple.first, triple.second)
              }
            }
            mainHandler.post(onConnected)
          }
          "next", "data" -> {
            val id = msg.optString("id")
            val payload = msg.optJSONObject("payload") ?: return
            // Log server-side errors.
            if (payload.has("errors")) {
              Log.w(TAG, "next with errors id=$id: ${payload.optJSONArray("errors")}")
            }
            val data = payload.optJSONObject("data") ?: return
            // Data for ids no longer in the map is dropped, and listeners always run on the main
            // thread.
            subscriptions[id]?.let { (_, _, listener) ->
              mainHandler.post { listener.onData(data) }
            }
          }
          "complete" -> {
            val id = msg.optString("id")
            Log.i(TAG, "subscription complete id=$id")
            // Removed so it is not replayed after a reconnect.
            subscriptions.remove(id)
          }
          "error" -> {
            val id = msg.optString("id")
            Log.e(TAG, "subscription error id=$id: $text")
            if (id.isNotBlank()) subscriptions.remove(id)
          }
          "connection_error" -> Log.e(TAG, "connection_error: $text")
          "ping" -> ws.send(JSONObject().put("type", "pong").toString())
        }
      }

      override fun onClosed(ws: WebSocket, code: Int, reason: String) {
        Log.w(TAG, "closed code=$code reason=$reason")
        // A socket already replaced by disconnect() and a new connect() leaves the new one alone.
        if (ws !== socket) return
        ready.set(false)
        socket = null
        scheduleReconnect()
      }

      override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
        Log.e(TAG, "failure: ${t.message}")
        if (ws !== socket) return
        ready.set(false)
        socket = null
        scheduleReconnect()
      }
    })
  }

  private fun scheduleReconnect() {
    if (intentionalClose.get()) return
    // With no subscriptions the socket stays down, and the next subscribe connects again.
    if (subscriptions.isEmpty()) return  // nothing to keep alive for
    val n = reconnectAttempt.incrementAndGet().coerceAtMost(6)
    // The attempt count is capped at 6, so delays run 1s, 2s, 4s, 8s, 16s, then 32s clamped to
    // 30s.
    val delay = (1_000L shl (n - 1)).coerceAtMost(30_000L)
    Log.i(TAG, "reconnect in ${delay}ms (attempt $n)")
    // These are checked again when the timer fires, because a disconnect, a new connect or the
    // last unsubscribe may have happened during the delay.
    mainHandler.postDelayed({ if (!intentionalClose.get() && socket == null && subscriptions.isNotEmpty()) connect() }, delay)
  }

  /**
   * Subscribe to a GraphQL subscription. If the socket isn't open yet, the
   * subscribe is queued and sent after `connection_ack` (or after reconnect).
   *
   * @return opaque id usable in [unsubscribe]
   */
  @Synchronized
  fun subscribe(query: String, variables: JSONObject? = null, listener: Listener): String {
    val id = UUID.randomUUID().toString()
    subscriptions[id] = Triple(query, variables, listener)
    connect()
    val ws = socket
    // If the connection is not acknowledged yet, the entry stays in the map and is sent by the
    // replay on connection_ack.
    if (ready.get() && ws != null) sendSubscribe(ws, id, query, variables)
    return id
  }

  fun unsubscribe(id: String) {
    subscriptions.remove(id)
    socket?.send(JSONObject().put("id", id).put("type", "complete").toString())
  }

  /** Tear down cleanly: completes all subscriptions and closes the socket. */
  fun disconnect() {
    // Set first so that onClosed and onFailure after close() do not schedule a reconnect.
    intentionalClose.set(true)
    // Cancels pending reconnects and listener deliveries not yet run.
    mainHandler.removeCallbacksAndMessages(null)
    // The ids are copied before clearing so a complete can still be sent for each.
    val ids = subscriptions.keys.toList()
    subscriptions.clear()
    ids.forEach { socket?.send(JSONObject().put("id", it).put("type", "complete").toString()) }
    socket?.close(1000, "bye")
    socket = null
    ready.set(false)
  }

  private fun sendSubscribe(ws: WebSocket, id: String, query: String, variables: JSONObject?) {
    val payload = JSONObject()
      .put("query", query)
      .put("variables", variables ?: JSONObject())
    val msg = JSONObject()
      .put("id", id)
      .put("type", "subscribe")
      .put("payload", payload)
    val sent = ws.send(msg.toString())
    if (!sent) Log.w(TAG, "sendSubscribe failed id=$id")
  }

  companion object {
    private const val TAG = "GraphQlWs"
  }
}
