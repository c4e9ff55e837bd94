package ru.welberen.mobile.ui.feed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.Post

internal class LikeClickAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val postsState: androidx.compose.runtime.MutableState<List<Post>>,
    private val post: Post,
    private val token: String
) : () -> Unit {

    override fun invoke() {
        // Toggle the like locally first; this post's snapshot is restored if the request fails.
        val snapshot = postsState.value
        postsState.value = snapshot.map { p ->
            when {
                p.id != post.id -> p
                // A count already at zero stays zero rather than going to -1.
                p.viewerHasLiked -> p.copy(likesCount = (p.likesCount - 1).coerceAtLeast(0), viewerHasLiked = false)
                else -> p.copy(likesCount = p.likesCount + 1, viewerHasLiked = true)
            }
        }

        scope.launch {
            // runCatching also catches cancellation, so cancelling scope rolls the post back to
            // its snapshot.
            runCatching {
                // The request runs off the main thread; its returned liked flag and count replace
                // the optimistic values.
                withContext(Dispatchers.IO) { Api.toggleLike(token, post.id) }
            }.onSuccess { (liked, count) ->
                postsState.value = postsState.value.map { p ->
                    if (p.id == post.id) p.copy(likesCount = count, viewerHasLiked = liked) else p
                }
            }.onFailure {
                // Only this post goes back; other posts keep what changed meanwhile.
                val before = snapshot.find { it.id == post.id }
                postsState.value = postsState.value.map { p -> if (p.id == post.id && before != null) before else p }
            }
        }
    }
}
