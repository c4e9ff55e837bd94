package ru.welberen.mobile.data

/**
 * Receiver form of the top-level [resolveUrl], for call chains. It lives in its own file because
 * beside the top-level function it would have the same JVM signature.
 */
fun String?.resolveUrl(): String? = resolveUrl(this)
