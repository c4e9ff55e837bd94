/*
 * Groups one author's stories, with flags for unseen and live items.
 */
package ru.welberen.mobile.data

data class StoryAuthorGroup(
    val author: PostAuthor,
    val stories: List<StoryItem>,
    val hasUnseen: Boolean,
    val hasLive: Boolean = false,
)
