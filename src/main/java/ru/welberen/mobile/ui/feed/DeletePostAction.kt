/*
 * Invoking it writes this post into postToDeleteState, replacing any post already held there.
 */
package ru.welberen.mobile.ui.feed

import ru.welberen.mobile.data.Post

internal class DeletePostAction(
    private val post: Post,
    private val postToDeleteState: androidx.compose.runtime.MutableState<Post?>
) : () -> Unit {

    override fun invoke() {
        postToDeleteState.value = post
    }
}
