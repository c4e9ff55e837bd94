package ru.welberen.mobile.ui.feed

import ru.welberen.mobile.data.CommentItem

/**
 * Pairs a comment with its depth in the reply tree.
 */
internal data class CommentNode(
    val comment: CommentItem,
    val depth: Int,
)
