/*
 * Records one view of a story: the viewer and when it happened.
 */
package ru.welberen.mobile.data

data class StoryViewerInfo(
    val id: String,
    val viewer: PostAuthor?,
    val createdAt: String?,
)
