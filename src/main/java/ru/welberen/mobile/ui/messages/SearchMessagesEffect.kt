/*
 * Runs one debounced message search: it waits 320 ms, queries on the IO dispatcher, then publishes
 * the hits and clears the searching flag. Cancellation is rethrown, so a superseded run writes
 * nothing; other failures empty the hits.
 */
package ru.welberen.mobile.ui.messages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.MessageSearchHit

internal suspend fun searchMessagesEffect(
    q: String,
    userId: String,
    items: MutableState<List<ChatListItem>>,
    searchHits: MutableState<List<MessageSearchHit>>,
    searching: MutableState<Boolean>,
) {
    delay(320)
    runCatching {
        withContext(Dispatchers.IO) { Api.searchMessages(q, userId) }
    }.onSuccess { hits ->
        val byId = items.value.associateBy { it.id }
        // A hit whose chat is already loaded takes that chat's title, and its avatar only when the
        // hit has none; hits for unknown chats pass through unchanged.
        searchHits.value = hits.map { h ->
            val item = byId[h.chatListId]
            if (item != null) h.copy(title = item.title, avatarUrl = h.avatarUrl ?: item.avatarUrl) else h
        }
    }.onFailure {
        // A newer query cancels this search; its own search fills the state.
        if (it is CancellationException) throw it
        searchHits.value = emptyList()
    }
    searching.value = false
}
