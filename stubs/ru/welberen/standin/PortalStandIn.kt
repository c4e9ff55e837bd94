// Stand-in for the whole portal (https://portal.example): an HTTP server on 127.0.0.1 (okhttp's
// mockwebserver) serving POST /graphql (JSON and multipart), the graphql-transport-ws websocket on
// /graphql, stored uploads under /uploads/..., and the OTA files under /api/mobile/android/.
// Point the app at it with the system property welberen.portal=<the URL start() returns>.
package ru.welberen.standin

import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import graphql.schema.DataFetcher
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class PortalStandIn(seedFile: File = File("stubs/seed.json")) {
    private val store = Store(seedFile)
    private val tokens = Tokens(store)
    private val engine: GraphQlEngine
    internal val realtime = Realtime(store, tokens) { engine }
    private val news = NewsOps(store, realtime)
    private val calls = CallOps(store, realtime)
    private val server = MockWebServer()

    init {
        // The portal's areas, one resolver file each.
        val areas: List<Resolvers> = listOf(
            AuthOps(store, tokens),
            UserOps(store),
            MessageOps(store, realtime),
            HelpOps(store),
            TosOps(store),
            LmsOps(store),
            news,
            ContactOps(store, realtime),
            calls,
            FeedOps(store),
            StoryOps(store),
            GroupOps(store),
            MusicOps(store),
        )
        val types = mutableMapOf<String, Map<String, DataFetcher<*>>>()
        areas.flatMap { it.types.entries }.forEach { (type, fields) -> types[type] = types[type].orEmpty() + fields }
        engine = GraphQlEngine(File("stubs/schema.graphqls"), types + mapOf(
            "Query" to areas.fold(emptyMap()) { all, area -> all + area.queries },
            "Mutation" to areas.fold(emptyMap()) { all, area -> all + area.mutations },
            "Subscription" to Realtime.fetchers,
        ))
    }

    /** Lifetime of the access tokens issued from now on (default 15 min); zero or less issues expired ones. */
    var accessTokenTtl: Duration by tokens::accessTtl

    /** What version.json and app-debug.apk serve (seeded from the seed's "ota"). */
    var ota: Ota
        get() = synchronized(store) { store.ota }
        set(value) = synchronized(store) { store.ota = value }

    /** Every letter the portal has "sent" (password reset, set password, confirm e-mail), oldest first. */
    val outbox: List<Mail> get() = synchronized(store) { store.outbox.toList() }

    /** The token of the newest unused letter of [kind] (a Mail.* constant) sent to [email], or null. */
    fun tokenFor(email: String, kind: String): String? = synchronized(store) {
        store.outbox.lastOrNull { it.to.equals(email, ignoreCase = true) && it.kind == kind && !it.used }?.token
    }

    /** The users typing in [conversationId] (`DM_<uidA>_<uidB>` or a group chat's id), as the app last told the portal. */
    fun typing(conversationId: String): Set<String> = synchronized(store) { store.typing[conversationId].orEmpty().toSet() }
    /** How many milliseconds the answer to an operation (its text and variables) is held back, as over a slow network. */
    @Volatile var answerDelay: (query: String, variables: Map<String, Any?>) -> Long = { _, _ -> 0L }
    /** The text of every GraphQL operation received over HTTP, oldest first. */
    val received: MutableList<String> = CopyOnWriteArrayList()

    /** Publishes a public news item as the portal's editors would: stored, and pushed to every user's app. Returns its id. */
    fun publishNews(title: String, lead: String?, body: String?): String = synchronized(store) { news.publish(title, lead, body) }
    /** The caller's device, which the app has no mutation for: [fromEmail] rings [toEmail] (an OFFER). */
    fun call(fromEmail: String, toEmail: String, video: Boolean = false) = synchronized(store) {
        calls.offer(store.userByEmail(fromEmail)!!, store.userByEmail(toEmail)!!, video)
    }

    /** Binds 127.0.0.1 ([port] 0: a free one) and returns the base URL, e.g. http://127.0.0.1:41234. */
    fun start(port: Int = 0): String {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.dispatcher = Routes()
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "http://127.0.0.1:${server.port}"
    }

    fun stop() = server.shutdown()

    private inner class Routes : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = try {
            val path = request.requestUrl?.encodedPath.orEmpty()
            when {
                path == "/graphql" && request.getHeader("Upgrade").equals("websocket", ignoreCase = true) -> realtime.upgrade()
                path == "/graphql" && request.method == "POST" -> graphql(request)
                request.method != "GET" -> MockResponse().setResponseCode(405)
                path.startsWith("/uploads/") ->
                    synchronized(store) { store.files[path] }?.let { bytes(it.contentType, it.bytes) } ?: notFound()
                path == "/api/mobile/android/version.json" -> ota.let {
                    json(200, mapOf("versionCode" to it.versionCode, "versionName" to it.versionName, "notes" to it.notes))
                }
                path == "/api/mobile/android/app-debug.apk" -> bytes("application/vnd.android.package-archive", ota.apk)
                else -> notFound()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            json(500, mapOf("errors" to listOf(mapOf("message" to e.toString()))))
        }
    }

    private fun graphql(request: RecordedRequest): MockResponse {
        val (query, variables) = try {
            parseGraphQlRequest(request.getHeader("Content-Type"), request.body)
        } catch (e: Exception) {
            return json(400, mapOf("errors" to listOf(mapOf("message" to "Некорректный запрос: ${e.message}"))))
        }
        received += query
        val bearer = request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }
        val answer = synchronized(store) {
            // A bearer that is not a valid, unexpired token of an existing user fails the whole request.
            val caller = bearer?.let { tokens.userOf(it) ?: return unauthorized() }
            engine.execute(query, variables, caller).toSpecification()
        }
        return json(200, answer).setHeadersDelay(answerDelay(query, variables), TimeUnit.MILLISECONDS)
    }

    private fun unauthorized() = json(401, mapOf("errors" to listOf(
        mapOf("message" to "Unauthorized: invalid or expired token", "extensions" to mapOf("code" to "UNAUTHENTICATED")))))

    private fun notFound() = json(404, mapOf("error" to "Not found"))

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(JSON.writeValueAsString(body))

    private fun bytes(contentType: String, bytes: ByteArray) = MockResponse()
        .setHeader("Content-Type", contentType)
        .setBody(Buffer().write(bytes))
}
