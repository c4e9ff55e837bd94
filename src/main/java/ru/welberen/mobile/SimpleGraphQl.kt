/*
 * Sends GraphQL requests to the portal or a given URL over one shared OkHttp client and returns
 * the response's "data" object, turning HTTP failures and GraphQL "errors" into exceptions.
 * Authorized calls take the stored access token, refresh it ahead of its JWT expiry, and after a
 * 401 or an auth-style error refresh once and retry once. File uploads use the multipart
 * operations/map layout and follow the same refresh-once rule. init must run first, because the
 * stored tokens and the session-expired callback live in the shared appContext and
 * onSessionExpired.
 */
package ru.welberen.mobile

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import ru.welberen.mobile.data.GQL_URL

object SimpleGraphQl {
  private const val TAG = "SimpleGraphQl"
  private const val REFRESH_SKEW_SEC = 120L
  /**
   * A getter, so GQL_URL is read again on every use instead of being captured once.
   */
  private val PORTAL_GQL get() = GQL_URL

  private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

  private val client = OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .writeTimeout(60, TimeUnit.SECONDS)
    .build()

  /**
   * Volatile because init may run on one thread while requests read these on worker threads.
   */
  @Volatile private var appContext: Context? = null
  @Volatile private var onSessionExpired: (() -> Unit)? = null

  /** Call once to enable auto-refresh and the session-expired callback. */
  fun init(context: Context, onExpired: (() -> Unit)? = null) {
    // The application context is stored so no Activity is held by this singleton. A later init
    // without a callback (a receiver, the call screen) keeps the one MainActivity gave.
    appContext = context.applicationContext
    onSessionExpired = onExpired ?: onSessionExpired
  }

  /**
   * The refresh-on-401 path still works here, because tryRefresh uses the stored refresh token
   * even though the caller passed its own access token.
   */
  fun call(url: String, query: String, variables: JSONObject?, bearerToken: String?): JSONObject {
    return callInternal(url, query, variables, bearerToken, allowRefresh = true)
  }

  /** Всегда на портал; только авторизованные запросы (сохранённый токен). */
  fun callAuthed(query: String, variables: JSONObject? = null): JSONObject {
    // Null means init was not called, no token is stored, or the refresh was rejected and the
    // token has already expired.
    val token = ensureFreshAccessToken()
      ?: throw AuthExpiredException()
    return callInternal(PORTAL_GQL, query, variables, token, allowRefresh = true)
  }

  private fun callInternal(
    url: String,
    query: String,
    variables: JSONObject?,
    bearerToken: String?,
    allowRefresh: Boolean,
  ): JSONObject {
    val bodyJson = JSONObject()
      .put("query", query)
      .put("variables", variables ?: JSONObject())

    val reqBuilder = Request.Builder()
      .url(url)
      .post(bodyJson.toString().toRequestBody(jsonMediaType))
      .header("Content-Type", "application/json")

    // A null or blank token sends the request without an Authorization header, which the refresh
    // mutation relies on.
    if (!bearerToken.isNullOrBlank()) {
      reqBuilder.header("Authorization", "Bearer $bearerToken")
    }

    // execute() blocks the calling thread, so callers must not be on the main thread.
    client.newCall(reqBuilder.build()).execute().use { resp ->
      val text = resp.body?.string().orEmpty()
      // Checked before isSuccessful so a 401 becomes a refresh instead of a generic HTTP error;
      // requests sent without a token never retry.
      if (resp.code == 401 && allowRefresh && !bearerToken.isNullOrBlank()) {
        return refreshAndRetry(url, query, variables, bearerToken)
      }
      if (!resp.isSuccessful) throw RuntimeException("HTTP ${resp.code}: ${text.take(1200)}")

      val json = JSONObject(text)
      if (json.has("errors")) {
        val errors = json.optJSONArray("errors") ?: JSONArray()
        val first = if (errors.length() > 0) errors.getJSONObject(0) else null
        val msg = first?.optString("message") ?: "GraphQL error"
        // Only the first error is inspected, both for the auth check and for the message.
        if (allowRefresh && !bearerToken.isNullOrBlank() && isAuthError(first)) {
          return refreshAndRetry(url, query, variables, bearerToken)
        }
        val ext = first?.optJSONObject("extensions")?.toString()
        val diag = buildString {
          append(msg)
          if (!ext.isNullOrBlank()) append("\nextensions: ").append(ext)
          append("\nraw: ").append(text.take(1200))
        }
        throw RuntimeException(diag)
      }
      // Throws if "data" is absent or null, even when no "errors" key was present.
      return json.getJSONObject("data")
    }
  }

  private fun refreshAndRetry(url: String, query: String, variables: JSONObject?, rejected: String): JSONObject {
    return when (val outcome = tryRefresh(rejected)) {
      is RefreshOutcome.Ok -> callInternal(url, query, variables, outcome.token, allowRefresh = false)
      // A network-style refresh failure keeps the stored session and only fails this call.
      RefreshOutcome.Transient -> throw RuntimeException("Не удалось обновить сессию. Проверьте сеть.")
      RefreshOutcome.Invalid -> {
        // Only a definitive refresh rejection fires the session-expired callback before throwing.
        expireSession()
        throw AuthExpiredException()
      }
    }
  }

  private fun expireSession() {
    onSessionExpired?.invoke()
  }

  private fun isAuthError(error: JSONObject?): Boolean {
    if (error == null) return false
    // Structured codes are matched case-insensitively first; after that, fixed English and Russian
    // phrases in the message count as auth failures.
    val extCode = error.optJSONObject("extensions")?.optString("code").orEmpty()
    if (extCode.equals("UNAUTHENTICATED", true) || extCode.equals("UNAUTHORIZED", true)) return true
    val m = error.optString("message").lowercase()
    if (m.contains("unauthorized") ||
      m.contains("unauthenticated") ||
      m.contains("не авторизован") ||
      m.contains("неавторизован") ||
      m == "требуется авторизация" ||
      m == "необходима авторизация" ||
      m.contains("jwt expired") ||
      m.contains("jwt malformed") ||
      m.contains("invalid token") ||
      m.contains("token expired") ||
      (m.contains("access token") && m.contains("expired"))
    ) return true
    return false
  }

  private fun ensureFreshAccessToken(): String? {
    val ctx = appContext ?: return null
    val token = AuthStore.getToken(ctx) ?: return null
    // A token without a readable exp is never refreshed proactively.
    if (!shouldRefreshAccessToken(token)) return token
    return when (val outcome = tryRefresh()) {
      is RefreshOutcome.Ok -> outcome.token
      // If the network fails, the current token is still tried, and the server decides whether it
      // is valid.
      RefreshOutcome.Transient -> token
      // A rejected refresh only ends the session once the token is actually past exp; until then
      // the old token keeps being used.
      RefreshOutcome.Invalid -> if (isAccessTokenExpired(token)) {
        expireSession()
        null
      } else {
        token
      }
    }
  }

  private fun shouldRefreshAccessToken(token: String): Boolean {
    val exp = jwtExpSeconds(token) ?: return false
    val now = System.currentTimeMillis() / 1000
    // Example: with exp=1000 and now=890, 110 ≤ 120, so the token is refreshed two minutes before
    // it expires.
    return exp - now <= REFRESH_SKEW_SEC
  }

  private fun isAccessTokenExpired(token: String): Boolean {
    // A missing exp counts as not expired, so such a token is never cleared here.
    val exp = jwtExpSeconds(token) ?: return false
    return System.currentTimeMillis() / 1000 >= exp
  }

  private fun jwtExpSeconds(token: String): Long? {
    return try {
      val parts = token.split('.')
      if (parts.size < 2) return null
      val payload = parts[1].let { raw ->
        val pad = (4 - raw.length % 4) % 4
        raw + "=".repeat(pad)
      }
      val json = JSONObject(
        String(
          Base64.decode(payload, Base64.URL_SAFE),
          Charsets.UTF_8,
        ),
      )
      // An absent, zero or negative exp yields null, and so does any failure to split, decode or
      // parse.
      json.optLong("exp", 0L).takeIf { it > 0 }
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Walks the whole cause chain, so a wrapped IOException, or a cause whose message mentions a
   * timeout or network, still counts as transient.
   */
  private fun isTransientNetwork(e: Throwable): Boolean {
    var cur: Throwable? = e
    while (cur != null) {
      if (cur is UnknownHostException ||
        cur is SocketTimeoutException ||
        cur is IOException
      ) {
        return true
      }
      val msg = cur.message?.lowercase().orEmpty()
      if (msg.contains("timeout") ||
        msg.contains("unable to resolve") ||
        msg.contains("failed to connect") ||
        msg.contains("connection reset") ||
        msg.contains("network")
      ) {
        return true
      }
      cur = cur.cause
    }
    return false
  }

  /**
   * Ok carries the token to use, Invalid means the session cannot be recovered, and Transient
   * means the refresh should be retried later.
   */
  private sealed class RefreshOutcome {
    data class Ok(val token: String) : RefreshOutcome()
    object Invalid : RefreshOutcome()
    object Transient : RefreshOutcome()
  }

  private fun isRefreshAuthFailureMessage(message: String?): Boolean {
    val m = message?.lowercase().orEmpty()
    return m.contains("недействительн") ||
      m.contains("нет сохранённого refresh") ||
      m.contains("нет сохраненного refresh") ||
      m.contains("пользователь не найден") ||
      m.contains("invalid refresh") ||
      m.contains("ошибка обновления токена")
  }

  /**
   * Synchronized so concurrent callers refresh one at a time; a caller waiting behind a successful
   * refresh then finds a fresh stored token and skips the network.
   */
  @Synchronized
  private fun tryRefresh(rejected: String? = null): RefreshOutcome {
    val ctx = appContext ?: return RefreshOutcome.Invalid
    val current = AuthStore.getToken(ctx)
    // Reached from the 401 path too, with the token the server rejected. A stored token that is
    // not near expiry, and is not that one, is returned without calling the server.
    if (!current.isNullOrBlank() && current != rejected && !shouldRefreshAccessToken(current)) {
      Log.i(TAG, "skip refresh — access token already fresh")
      return RefreshOutcome.Ok(current)
    }
    val refresh = AuthStore.getRefreshToken(ctx)
    if (refresh.isNullOrBlank()) {
      Log.w(TAG, "refreshToken missing")
      return RefreshOutcome.Invalid
    }
    return try {
      val refreshQuery = """
        mutation Refresh(${'$'}token: String!) {
          refreshToken(token: ${'$'}token) {
            success token refreshToken message
          }
        }
      """.trimIndent()
      // Sent without a bearer token and with refresh disabled, so a failing refresh cannot recurse
      // into itself.
      val data = callInternal(
        PORTAL_GQL,
        refreshQuery,
        JSONObject().put("token", refresh),
        bearerToken = null,
        allowRefresh = false,
      )
      val obj = data.getJSONObject("refreshToken")
      if (!obj.optBoolean("success", false)) {
        val msg = obj.optString("message")
        Log.w(TAG, "refreshToken success=false: $msg")
        // Only known rejection phrases make the outcome Invalid; any other success=false is
        // treated as temporary, so the session is kept.
        return if (isRefreshAuthFailureMessage(msg)) {
          RefreshOutcome.Invalid
        } else {
          RefreshOutcome.Transient
        }
      }
      val token = obj.optString("token")
      if (token.isBlank()) return RefreshOutcome.Invalid
      val stored = obj.optString("refreshToken")
      // Keeps the old refresh token when the server does not return a new one.
      val newRefresh = if (stored.isNullOrBlank()) refresh else stored
      AuthStore.updateTokens(ctx, token, newRefresh)
      Log.i(TAG, "access token refreshed")
      RefreshOutcome.Ok(token)
    } catch (e: Exception) {
      Log.w(TAG, "refreshToken failed: ${e.message}")
      // callInternal's exception messages carry the server's GraphQL error text, so rejection
      // phrases are checked after network causes; anything unrecognized stays Transient.
      when {
        isTransientNetwork(e) -> RefreshOutcome.Transient
        isRefreshAuthFailureMessage(e.message) -> RefreshOutcome.Invalid
        else -> RefreshOutcome.Transient
      }
    }
  }

  fun uploadFiles(
    mutation: String,
    fileField: String,
    files: List<Pair<String, File>>,
    extraVariables: JSONObject = JSONObject(),
    bearerToken: String?,
  ): JSONObject {
    // Copies the caller's variables so the file placeholders are not written into their object.
    val vars = JSONObject(extraVariables.toString())
    vars.put(fileField, JSONArray(files.indices.map { null as Any? }))

    val operations = JSONObject()
      .put("query", mutation)
      .put("variables", vars)

    val map = JSONObject()
    // Each map key is the index of the file part, and it points to the matching array slot, for
    // example "0" → variables.files.0.
    for (i in files.indices) map.put(i.toString(), JSONArray().put("variables.$fileField.$i"))
    return multipartCall(operations, map, files, bearerToken)
  }

  fun uploadSingle(
    mutation: String,
    fileField: String,
    mime: String,
    file: File,
    extraVariables: JSONObject = JSONObject(),
    bearerToken: String?,
  ): JSONObject {
    val vars = JSONObject(extraVariables.toString())
    vars.put(fileField, JSONObject.NULL)

    val operations = JSONObject()
      .put("query", mutation)
      .put("variables", vars)

    // A single file maps part "0" to the variable itself rather than to an array slot.
    val map = JSONObject().put("0", JSONArray().put("variables.$fileField"))
    return multipartCall(operations, map, listOf(mime to file), bearerToken)
  }

  fun uploadMany(
    mutation: String,
    fileField: String,
    files: List<Pair<String, File>>,
    extraVariables: JSONObject = JSONObject(),
    bearerToken: String? = null,
  ): JSONObject {
    val vars = JSONObject(extraVariables.toString())
    // Fills the array with explicit JSON nulls, one per file, as placeholders the server replaces
    // with the uploaded parts.
    vars.put(fileField, JSONArray().also { arr -> repeat(files.size) { arr.put(JSONObject.NULL) } })

    val operations = JSONObject()
      .put("query", mutation)
      .put("variables", vars)

    val map = JSONObject()
    for (i in files.indices) {
      map.put(i.toString(), JSONArray().put("variables.$fileField.$i"))
    }

    return multipartCall(operations, map, files, bearerToken)
  }

  private fun multipartCall(
    operations: JSONObject,
    map: JSONObject,
    files: List<Pair<String, File>>,
    bearerToken: String?,
  ): JSONObject {
    val ctx = appContext
    // A token passed by the caller wins; otherwise the stored token is used, refreshed if it is
    // near expiry.
    val auth = bearerToken ?: if (ctx != null) {
      ensureFreshAccessToken()
    } else {
      bearerToken
    }
    return try {
      doUpload(operations, map, files, auth)
    } catch (e: AuthExpiredException) {
      // Retries the upload only once; a second AuthExpiredException from doUpload propagates to
      // the caller.
      when (val outcome = tryRefresh(auth)) {
        is RefreshOutcome.Ok -> doUpload(operations, map, files, outcome.token)
        RefreshOutcome.Transient -> throw RuntimeException("Не удалось обновить сессию. Проверьте сеть.")
        RefreshOutcome.Invalid -> {
          expireSession()
          throw e
        }
      }
    }
  }

  private fun doUpload(
    operations: JSONObject,
    map: JSONObject,
    files: List<Pair<String, File>>,
    auth: String?,
  ): JSONObject {
    // The operations and map parts are added before the file parts, and each file part is named by
    // its index so it matches a key in map.
    val bodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
      .addFormDataPart("operations", operations.toString())
      .addFormDataPart("map", map.toString())

    files.forEachIndexed { i, (mime, file) ->
      bodyBuilder.addFormDataPart(i.toString(), file.name, file.asRequestBody(mime.toMediaType()))
    }

    val reqBuilder = Request.Builder()
      .url(PORTAL_GQL)
      .post(bodyBuilder.build())

    if (!auth.isNullOrBlank()) reqBuilder.header("Authorization", "Bearer $auth")

    client.newCall(reqBuilder.build()).execute().use { resp ->
      val text = resp.body?.string().orEmpty()
      // 401 responses and auth-style GraphQL errors become AuthExpiredException, which is the
      // signal multipartCall catches to refresh.
      if (resp.code == 401) throw AuthExpiredException()
      if (!resp.isSuccessful) throw RuntimeException("HTTP ${resp.code}: ${text.take(1200)}")

      val json = JSONObject(text)
      if (json.has("errors")) {
        val errors = json.optJSONArray("errors")
        val first = errors?.optJSONObject(0)
        val msg = first?.optString("message") ?: "Upload error"
        if (isAuthError(first)) throw AuthExpiredException(msg)
        // Unlike callInternal, only the first error's message is kept, with no extensions or raw
        // body.
        throw RuntimeException(msg)
      }

      return json.getJSONObject("data")
    }
  }
}
