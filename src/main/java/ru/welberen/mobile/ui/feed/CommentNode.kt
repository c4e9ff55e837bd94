package ru.welberen.mobile.ui.feed

import ru.welberen.mobile.data.CommentItem

/**
 * Pairs a comment with its depth; private, so visible only within this file.
 */
private data class CommentNode(
    val comment: CommentItem,
    val depth: Int,
)
