/*
 * Shares a post through the API and reports the outcome in a snackbar. The request runs on the IO
 * dispatcher inside the given scope. Success shows a fixed confirmation, and failure shows the
 * exception message or a fallback text.
 */
package ru.welberen.mobile.ui.profile

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.Post

internal class SharePostAction(
    private val scope: CoroutineScope,
    private val post: Post,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() = sharePost()

    private fun sharePost() {
        // showSnackbar suspends until the snackbar is dismissed, so both calls must run inside
        // this coroutine.
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { Api.sharePost(post.id) } }
                .onSuccess { snackbarHostState.showSnackbar("Пост опубликован у вас в ленте") }
                .onFailure { snackbarHostState.showSnackbar(it.message ?: "Не удалось поделиться") }
        }
    }
}
