/*
 * Shares a post on the IO dispatcher, then reports the outcome in a snackbar.
 */
package ru.welberen.mobile.ui.feed

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Post

private suspend fun sharePostWithSnackbar(post: Post, snackbarHostState: SnackbarHostState) {
    // Request errors become a failure result here instead of propagating to the caller.
    val result = runCatching {
        withContext(Dispatchers.IO) {
            sharePostRequest(post)
        }
    }
    result.onSuccess {
        snackbarHostState.showSnackbar("Пост опубликован у вас в ленте")
    }
    // Uses a fixed fallback text when the error has no message.
    result.onFailure { error ->
        snackbarHostState.showSnackbar(error.message ?: "Не удалось поделиться")
    }
}
