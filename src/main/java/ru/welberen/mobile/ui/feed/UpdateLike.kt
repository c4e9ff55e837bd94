/*
 * Sends a like reaction on the IO dispatcher and writes the returned liked flag and count into the
 * shared post state.
 */
package ru.welberen.mobile.ui.feed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Post

internal suspend fun updateLike(
    isGroupPost: Boolean,
    post: Post,
    wasLiked: Boolean,
    state: MutableState<Post?>,
) {
    val result = runCatching {
        withContext(Dispatchers.IO) {
            reactToPost(isGroupPost, post, wasLiked)
        }
    }
    // Copies onto the current state value, so a state cleared to null stays null.
    result.onSuccess { response ->
        state.value = state.value?.copy(viewerHasLiked = response.first, likesCount = response.second)
    }
    // Restore the original post if the request fails.
    result.onFailure {
        state.value = post
    }
}
