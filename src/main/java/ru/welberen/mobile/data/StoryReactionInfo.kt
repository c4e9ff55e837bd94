/*
 * Records one reaction to a story: its type, optional emoji, reacting user and time.
 */
package ru.welberen.mobile.data

data class StoryReactionInfo(
    val id: String,
    val type: String,
    val emoji: String?,
    val user: PostAuthor?,
    val createdAt: String?,
)
