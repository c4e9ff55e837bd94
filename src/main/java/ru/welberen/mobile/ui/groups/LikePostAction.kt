/*
 * Packages a like tap on one post as a no-argument callback that passes scope, post and a
 * LikePostUpdater to likeGroupPost.
 */
package ru.welberen.mobile.ui.groups

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.welberen.mobile.data.Post

internal class LikePostAction(
    private val scope: CoroutineScope,
    private val post: Post,
    private val posts: MutableState<List<Post>>,
) : () -> Unit {
    override fun invoke() {
        likeGroupPost(scope, post, LikePostUpdater(posts))
    }
}
