package ru.welberen.mobile.ui.feed

import ru.welberen.mobile.data.Post

internal class OpenPostFromMenuAction(
    private val onOpenPost: (String) -> Unit,
    private val post: Post
) : () -> Unit {

    /**
     * Same as OpenPostAction: only post.id reaches the callback.
     */
    override fun invoke() {
        onOpenPost(post.id)
    }
}
