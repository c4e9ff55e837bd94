package ru.welberen.mobile.ui.profile

import ru.welberen.mobile.data.Post

/**
 * Same as OpenPostAction: only the post id reaches the callback.
 */
internal class OpenPostFromMenuAction(
    private val onOpenPost: (String) -> Unit,
    private val post: Post,
) : () -> Unit {
    override fun invoke() = openPost()

    private fun openPost() {
        onOpenPost(post.id)
    }
}
