package ru.welberen.mobile.data

import org.json.JSONObject

/**
 * Every portal URL the app builds goes through here. The system property `welberen.portal`
 * (e.g. `http://127.0.0.1:8080`) points them all at that host, websockets included; without it
 * each URL keeps the host written in the code.
 */
fun portalUrl(url: String): String {
    val base = System.getProperty("welberen.portal")?.trimEnd('/') ?: return url
    val path = url.substringAfter("://").substringAfter('/', "")
    val host = if (url.startsWith("ws")) base.replaceFirst("http", "ws") else base
    return if (path.isEmpty()) host else "$host/$path"
}

val BASE_URL: String get() = portalUrl("https://portal.example")
val GQL_URL: String get() = "$BASE_URL/graphql"
val GQL_WS_URL: String get() = portalUrl("wss://portal.example/graphql")

fun resolveUrl(path: String?): String? {
    // Null, empty or blank paths give null.
    if (path.isNullOrBlank()) return null
    // Anything starting with "http" is kept as is. Other paths are appended to BASE_URL, so they
    // need a leading slash.
    return if (path.startsWith("http")) path else "$BASE_URL$path"
}

/** A missing, null or blank string stays null, not the text "null". */
fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else optString(key).ifBlank { null }
