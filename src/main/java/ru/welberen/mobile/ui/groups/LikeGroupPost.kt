package ru.welberen.mobile.ui.groups

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.Post

/**
 * Likes [post], or takes the like back when the viewer has one, and hands the server's answer to
 * [onResult]. A failed request changes nothing.
 */
internal fun likeGroupPost(scope: CoroutineScope, post: Post, onResult: (id: String, liked: Boolean, count: Int) -> Unit) {
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { Api.reactGroupPost(post.id, post.viewerHasLiked) } }
            .onSuccess { (liked, count) -> onResult(post.id, liked, count) }
    }
}
