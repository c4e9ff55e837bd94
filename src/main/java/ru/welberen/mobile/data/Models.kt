package ru.welberen.mobile.data

const val BASE_URL = "https://portal.example"
const val GQL_URL = "$BASE_URL/graphql"
const val GQL_WS_URL = "wss://portal.example/graphql"

fun resolveUrl(path: String?): String? {
    // Null, empty or blank paths give null.
    if (path.isNullOrBlank()) return null
    // Anything starting with "http" is kept as is. Other paths are appended to BASE_URL, so they
    // need a leading slash.
    return if (path.startsWith("http")) path else "$BASE_URL$path"
}
