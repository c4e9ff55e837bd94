/*
 * Invoking it writes this post into postToShareState, replacing any post already held there.
 */
package ru.welberen.mobile.ui.feed

import ru.welberen.mobile.data.Post

internal class SharePostAction(
    private val post: Post,
    private val postToShareState: androidx.compose.runtime.MutableState<Post?>
) : () -> Unit {

    override fun invoke() {
        postToShareState.value = post
    }
}
