/*
 * Turns a post into a no-argument callback that reports its id to onOpenPost.
 */
package ru.welberen.mobile.ui.groups

import ru.welberen.mobile.data.Post

internal class OpenPostAction(
    private val onOpenPost: (String) -> Unit,
    private val post: Post,
) : () -> Unit {
    override fun invoke() {
        onOpenPost(post.id)
    }
}
