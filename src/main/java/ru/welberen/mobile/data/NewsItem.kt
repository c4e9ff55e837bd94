/*
 * Holds one news item; body and slug default to null when absent.
 */
package ru.welberen.mobile.data

data class NewsItem(
    val id: String,
    val title: String,
    val lead: String?,
    val body: String? = null,
    val imageUrl: String?,
    val publishDate: String?,
    val authorName: String?,
    val slug: String? = null,
)
