/*
 * Invoking it passes only this post's id to onOpenPost.
 */
package ru.welberen.mobile.ui.feed

import ru.welberen.mobile.data.Post

internal class OpenPostAction(
    private val onOpenPost: (String) -> Unit,
    private val post: Post
) : () -> Unit {

    override fun invoke() {
        onOpenPost(post.id)
    }
}
