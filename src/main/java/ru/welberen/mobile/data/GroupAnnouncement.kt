package ru.welberen.mobile.data

/** Объявление группы. */
data class GroupAnnouncement(
    val id: String,
    val title: String,
    val content: String?,
    val priority: String?,
    val createdAt: String?,
    val author: PostAuthor?,
)
