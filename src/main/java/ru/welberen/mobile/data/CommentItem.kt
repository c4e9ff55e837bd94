/*
 * Immutable record of one comment, its author and the viewer's like state.
 */
package ru.welberen.mobile.data

/**
 * Optional fields default to no parent, zero likes and not liked.
 */
data class CommentItem(
    val id: String,
    val content: String,
    val createdAt: String?,
    val author: PostAuthor?,
    val parentId: String? = null,
    val likesCount: Int = 0,
    val viewerHasLiked: Boolean = false,
)
