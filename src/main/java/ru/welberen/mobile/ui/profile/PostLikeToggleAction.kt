/*
 * Toggles the viewer's like on a post held in a shared post list. The list is updated at once,
 * then the server request runs on the IO dispatcher in the given scope, and a failure flips the
 * entry back.
 */
package ru.welberen.mobile.ui.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Post

internal class PostLikeToggleAction(
    private val scope: CoroutineScope,
    private val postsState: MutableState<List<Post>>,
    private val post: Post,
) : () -> Unit {
    override fun invoke() = toggleLike()

    // Flips the like locally first and flips it back if the request fails.
    private fun toggleLike() {
        // Only the entry with a matching id is replaced, so a liked post with 10 likes becomes
        // unliked with 9.
        postsState.value = postsState.value.map { p ->
            if (p.id == post.id) p.copy(
                viewerHasLiked = !p.viewerHasLiked,
                likesCount = if (p.viewerHasLiked) p.likesCount - 1 else p.likesCount + 1,
            ) else p
        }
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { ToggleLikeAction(post)() } }.onFailure {
                // The undo flips the entry as it is now rather than restoring a saved copy.
                postsState.value = postsState.value.map { p ->
                    if (p.id == post.id) p.copy(
                        viewerHasLiked = !p.viewerHasLiked,
                        likesCount = if (p.viewerHasLiked) p.likesCount - 1 else p.likesCount + 1,
                    ) else p
                }
            }
        }
    }
}
