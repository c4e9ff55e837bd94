/*
 * Shows the chat list with per-chat unread badges, plus a message search on the same screen. One
 * effect reloads the list through loadChatList whenever myUserId, refreshTick or retryTick
 * changes. Another reruns the search on each query change through searchMessagesEffect, which is
 * handed the list and result states. The body shows one view, chosen in this order: the
 * create-chat sheet, search results, a first-load spinner, an error with retry, then the list.
 * Search hits and list rows both render through ChatRowItem and open chats through OpenChatClick.
 */
package ru.welberen.mobile.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.MessageSearchHit
import ru.welberen.mobile.data.PostAuthor
import ru.welberen.mobile.ui.components.AppEmptyState
import ru.welberen.mobile.ui.components.AppErrorState
import ru.welberen.mobile.ui.components.AppListRow
import ru.welberen.mobile.ui.components.AppListSubtitle
import ru.welberen.mobile.ui.components.AppListTitle
import ru.welberen.mobile.ui.components.AppLoadingState
import ru.welberen.mobile.ui.components.AvatarView
import ru.welberen.mobile.ui.components.GlassAmbientBackground
import ru.welberen.mobile.ui.components.GlassNavContentInset
import ru.welberen.mobile.ui.components.GlassScreenHeader
import ru.welberen.mobile.ui.components.formatRelativeTime
import ru.welberen.mobile.ui.theme.AppDimens
import ru.welberen.mobile.ui.theme.AppTheme

/**
 * Раздел «Сообщения»: «Избранное», личные диалоги и групповые чаты, новые сверху, со счётчиками
 * непрочитанного; поиск по тексту сообщений; «Новый чат» создаёт групповой чат из друзей. Список
 * перечитывается на каждый realtime-тик.
 */
@Composable
fun MessagesScreen(
    myUserId: String,
    unreadCounts: Map<String, Int>,
    refreshTick: Int,
    contactsBadge: Int,
    onContacts: () -> Unit,
    onOpenChat: (ChatListItem) -> Unit,
) {
    // Keeps the last loaded list through failed reloads, so an error after a success leaves the
    // old rows on screen.
    val items = remember { mutableStateOf<List<ChatListItem>>(emptyList()) }
    // True only until the first load finishes; later reloads never set it again.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // The retry button increments this. As an effect key it forces a reload even when refreshTick
    // has not changed.
    var retryTick by remember { mutableIntStateOf(0) }
    val searchQuery = remember { mutableStateOf("") }
    val searchHits = remember { mutableStateOf<List<MessageSearchHit>>(emptyList()) }
    val searching = remember { mutableStateOf(false) }
    var creating by remember { mutableStateOf(false) }

    LaunchedEffect(myUserId, refreshTick, retryTick) {
        // Runs on the IO dispatcher; a failure without a message falls back to a default text.
        runCatching { withContext(Dispatchers.IO) { loadChatList(myUserId) } }
            .onSuccess {
                items.value = it
                error = null
            }
            .onFailure { error = it.message ?: "Не удалось загрузить чаты" }
        // Cleared after either outcome, so the first-load spinner stops.
        loading = false
    }

    // Each change of the query cancels the search still waiting in searchMessagesEffect.
    LaunchedEffect(searchQuery.value) {
        // The query is trimmed, so a query of only spaces clears the results instead of searching.
        val q = searchQuery.value.trim()
        if (q.isEmpty()) {
            searchHits.value = emptyList()
            searching.value = false
            return@LaunchedEffect
        }
        // Set before the search starts, so "nothing found" is not shown while it runs.
        searching.value = true
        searchMessagesEffect(q, myUserId, items, searchHits, searching)
    }

    GlassAmbientBackground {
        Column(Modifier.fillMaxSize()) {
            GlassScreenHeader(
                title = "Сообщения",
                onContacts = onContacts,
                contactsBadge = contactsBadge,
            )
            Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                SearchBarContent(onCreateGroup = { creating = true }, searchQuery = searchQuery)
            }
            when {
                // While creating, the sheet replaces both search and list. A created chat closes
                // the sheet and is opened at once.
                creating -> CreateGroupChatSheet(
                    onCreated = { chat ->
                        creating = false
                        onOpenChat(chat)
                    },
                    onDismiss = { creating = false },
                )
                // The results view is used whenever the query is not blank. "Nothing found"
                // appears only once searching is false and there are no hits.
                searchQuery.value.isNotBlank() ->
                    if (!searching.value && searchHits.value.isEmpty()) {
                        AppEmptyState(title = "Ничего не найдено", subtitle = null, icon = Icons.Outlined.Search)
                    } else {
                        LazyColumn(contentPadding = PaddingValues(bottom = GlassNavContentInset)) {
                            items(searchHits.value, key = { it.messageId }) { hit ->
                                // A hit opens the chat from the list, or one built from the hit itself.
                                val chat = items.value.firstOrNull { it.id == hit.chatListId } ?: ChatListItem(
                                    id = hit.chatListId,
                                    title = hit.title,
                                    subtitle = null,
                                    avatarUrl = hit.avatarUrl,
                                    lastMessageAt = null,
                                    unreadCount = 0,
                                    kind = hit.kind,
                                    peerUserId = hit.peerUserId,
                                )
                                // Search rows never show an unread badge; they show the message
                                // snippet and its time.
                                ChatRowItem(hit.title, hit.avatarUrl, hit.snippet, hit.createdAt, 0, OpenChatClick(onOpenChat, chat))
                            }
                        }
                    }
                // The spinner shows only before any rows exist. A load still running with rows
                // already shown falls through to the list.
                loading && items.value.isEmpty() -> AppLoadingState()
                // An error replaces the screen only when no rows exist. Retry increments
                // retryTick, which re-keys the load effect.
                error != null && items.value.isEmpty() -> AppErrorState(error, onRetry = { retryTick++ }, glass = true)
                else -> LazyColumn(contentPadding = PaddingValues(bottom = GlassNavContentInset)) {
                    // The unread count comes from unreadCounts via the chat's conversationKey for
                    // this user, or 0 if absent. The item's own unreadCount is not used.
                    items(items.value, key = { it.id }) { chat ->
                        ChatRowItem(
                            chat.title,
                            chat.avatarUrl,
                            chat.subtitle,
                            chat.lastMessageAt,
                            unreadCounts[chat.conversationKey(myUserId)] ?: 0,
                            OpenChatClick(onOpenChat, chat),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one chat row for both the list and search hits, with the avatar on the left and the time
 * and unread badge on the right.
 */
@Composable
private fun ChatRowItem(
    title: String,
    avatarUrl: String?,
    subtitle: String?,
    time: String?,
    unread: Int,
    onClick: () -> Unit,
) {
    // The AvatarView gets a PostAuthor whose id and first name are both the title and whose last
    // name is empty.
    AppListRow(
        modifier = Modifier
            .background(AppTheme.colors.card)
            .clickable(onClick = onClick),
        leading = { AvatarView(PostAuthor(title, title, "", avatarUrl), AppDimens.listAvatar) },
        trailing = {
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    formatRelativeTime(time),
                    style = MaterialTheme.typography.labelSmall,
                    color = AppTheme.colors.secondaryText,
                )
                // The badge shows only for positive counts; zero shows nothing.
                if (unread > 0) Badge { Text(unread.toString()) }
            }
        },
    ) {
        AppListTitle(title)
        // A null or blank subtitle leaves just the title.
        if (!subtitle.isNullOrBlank()) AppListSubtitle(subtitle)
    }
}
