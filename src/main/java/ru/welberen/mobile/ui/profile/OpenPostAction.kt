/*
 * Wraps the open-post callback as a no-argument function that passes this post's id when invoked.
 */
package ru.welberen.mobile.ui.profile

import ru.welberen.mobile.data.Post

internal class OpenPostAction(
    private val onOpenPost: (String) -> Unit,
    private val post: Post,
) : () -> Unit {
    override fun invoke() = openPost()

    private fun openPost() {
        onOpenPost(post.id)
    }
}
