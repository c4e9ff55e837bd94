/*
 * Holds one story with its media, view and reaction counts, author, visibility, reaction settings
 * and live-room fields.
 */
package ru.welberen.mobile.data

data class StoryItem(
    val id: String,
    val type: String?,
    val caption: String?,
    val media: StoryMedia?,
    val viewCount: Int,
    val reactionCount: Int = 0,
    val createdAt: String?,
    val expiresAt: String?,
    val isViewedByCurrentUser: Boolean,
    val author: PostAuthor?,
    val visibility: String? = null,
    val allowReactions: Boolean = true,
    val currentUserReaction: String? = null,
    val isLive: Boolean = false,
    val sfuRoomId: String? = null,
) {
    /**
     * True when isLive is set or type equals LIVE in any letter case; a null type alone gives
     * false.
     */
    val isLiveBroadcast: Boolean
        get() = isLive || type.equals("LIVE", ignoreCase = true)
}
