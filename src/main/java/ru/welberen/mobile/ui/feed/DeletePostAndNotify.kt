/*
 * Removes a post through the IO dispatcher, then drops it from the shown list and reports the
 * outcome in a snackbar.
 */
package ru.welberen.mobile.ui.feed

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Post

internal suspend fun deletePostAndNotify(
    id: String,
    snackbarHostState: SnackbarHostState,
    posts: MutableState<List<Post>>,
) {
    // A thrown exception, or a refusal answered as false, leaves posts unchanged and shows its
    // message.
    runCatching {
        // A false result makes check throw IllegalStateException carrying the fixed text, which
        // onFailure then displays.
        withContext(Dispatchers.IO) {
            deletePostOnIo(id)
        }.also { deleted -> check(deleted) { "Не удалось удалить" } }
    }
        .onSuccess {
            // Removes every post with this id; an id not in the list leaves its contents the same.
            posts.value = posts.value.filterNot { it.id == id }
            snackbarHostState.showSnackbar("Пост удалён")
        }
        .onFailure { throwable ->
            snackbarHostState.showSnackbar(throwable.message ?: "Не удалось удалить")
        }
}
