/*
 * Holds one news entry as an immutable data class: only id, title and totalViews are non-nullable.
 */
package ru.welberen.mobile.data

data class TosNewsItem(
    val id: String,
    val title: String,
    val lead: String?,
    val body: String?,
    val imageUrl: String?,
    val publishDate: String?,
    val totalViews: Int,
)
