/*
 * Shares a post through the API on the IO dispatcher and reports the result through callbacks.
 */
package ru.welberen.mobile.ui.feed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.Post

internal suspend fun sharePost(
    post: Post,
    comment: MutableState<String>,
    onShared: (Post) -> Unit,
    onError: (String) -> Unit,
    sharing: MutableState<Boolean>,
) {
    // Exceptions from the call are caught, so sharing is reset after success or failure, and a
    // missing message falls back to default text.
    runCatching {
        withContext(Dispatchers.IO) {
            Api.sharePost(
                post.id,
                comment.value.trim().let { it.ifBlank { null } },
            )
        }
    }.onSuccess(onShared)
        .onFailure { onError(it.message ?: "Не удалось поделиться") }
    sharing.value = false
}
