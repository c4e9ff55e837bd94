/*
 * Models one feed post that may wrap another as a repost, and picks the text and media to display
 * from the shared post when one exists.
 */
package ru.welberen.mobile.data

data class Post(
    val id: String,
    val content: String?,
    val createdAt: String?,
    val likesCount: Int,
    val commentsCount: Int,
    val viewerHasLiked: Boolean,
    val author: PostAuthor?,
    val media: List<PostMedia> = emptyList(),
    val sharedFrom: Post? = null,
) {
    /**
     * Lists only this post's own media URLs, never the shared post's.
     */
    val mediaUrls: List<String>
        get() = media.map { it.url }
    val isRepost: Boolean get() = sharedFrom != null
    val displayContent: String?
        get() = if (isRepost) sharedFrom?.content else content
    val displayMedia: List<PostMedia>
        get() = when {
            isRepost -> sharedFrom?.media ?: emptyList()
            else -> media
        }
}
