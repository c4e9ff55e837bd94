/*
 * Sends a reply as a direct message on the IO dispatcher and confirms it in a snackbar; on any
 * failure it can open the chat instead.
 */
package ru.welberen.mobile.ui.feed

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.PostAuthor

internal suspend fun sendReplyAndNotify(
    author: PostAuthor,
    draft: String,
    snackbarHostState: SnackbarHostState,
    onOpenChat: ((ChatListItem, String) -> Unit)?,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            sendDirectMessageOnIo(author, draft)
        }
    }
        .onSuccess {
            snackbarHostState.showSnackbar("Ответ отправлен")
        }
        .onFailure { throwable ->
            // Fall back to the chat screen with the unsent draft
            onOpenChat?.invoke(author.toChatListItem(), draft)
            // The chat opens before this call because showSnackbar suspends until the snackbar is
            // dismissed.
            snackbarHostState.showSnackbar(throwable.message ?: "Откройте чат, чтобы ответить")
        }
}
