/*
 * Builds the group page header for a lazy list and wires its join and chat buttons to server
 * calls. The class holds every shared MutableState of the group screen only so it can pass them
 * all to reload, which each action calls once its own work is done. Both actions set busy to true
 * before launching in scope and clear it after reload returns, and the header is drawn with
 * busy.value. Menu visibility is read from menuOpen and written back to it through the header's
 * callback.
 */
package ru.welberen.mobile.ui.groups

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatKind
import ru.welberen.mobile.data.ChatListItem
import ru.welberen.mobile.data.GroupAnnouncement
import ru.welberen.mobile.data.GroupEvent
import ru.welberen.mobile.data.GroupItem
import ru.welberen.mobile.data.GroupJoinRequest
import ru.welberen.mobile.data.GroupMember
import ru.welberen.mobile.data.GroupTodo
import ru.welberen.mobile.data.GroupWebsite
import ru.welberen.mobile.data.NewsItem
import ru.welberen.mobile.data.Post

internal class GroupHeaderItem(
    private val item: GroupItem,
    private val onBack: () -> Unit,
    private val scope: CoroutineScope,
    private val groupId: String,
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val group: MutableState<GroupItem?>,
    private val posts: MutableState<List<Post>>,
    private val events: MutableState<List<GroupEvent>>,
    private val members: MutableState<List<GroupMember>>,
    private val announcements: MutableState<List<GroupAnnouncement>>,
    private val joinRequests: MutableState<List<GroupJoinRequest>>,
    private val error: MutableState<String?>,
    private val tab: MutableState<GroupTab>,
    private val news: MutableState<List<NewsItem>>,
    private val newsError: MutableState<String?>,
    private val todos: MutableState<List<GroupTodo>>,
    private val website: MutableState<GroupWebsite?>,
    private val snackbar: SnackbarHostState,
    private val menuOpen: MutableState<Boolean>,
    private val onOpenChat: (ChatListItem) -> Unit,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        ModernGroupHeader(
            item,
            busy.value,
            onBack,
            { reload(scope, loading, groupId, group, posts, events, members, announcements, joinRequests, error, tab, news, newsError, todos, website, snackbar) },
            menuOpen.value,
            { menuOpen.value = it },
            {
                // Set before launching, so the header can show the busy state while the coroutine
                // runs.
                busy.value = true
                scope.launch {
                    // Branches are tried in order, and joinGroupFromHeader runs on every press.
                    // For example, for a private group the user has not joined, where that call
                    // returns false, only the request-sent snackbar shows; an admin in the same
                    // case gets the Settings tab only if neither earlier branch matched.
                    when {
                        joinGroupFromHeader(item) -> snackbar.showSnackbar("Вы вступили в сообщество")
                        item.isPrivate && !item.isMember -> snackbar.showSnackbar("Запрос отправлен")
                        item.isAdmin -> tab.value = GroupTab.Settings
                    }
                    // Runs after every branch, including when none matched, so group and the lists
                    // reflect what the action did.
                    reload(scope, loading, groupId, group, posts, events, members, announcements, joinRequests, error, tab, news, newsError, todos, website, snackbar)
                    busy.value = false
                }
            },
            {
                busy.value = true
                scope.launch {
                    // A non-blank conversation id is preferred, falling back to the group id. A chat
                    // the server does not give (none, or not a member of it) reads as null.
                    val chat = runCatching {
                        withContext(Dispatchers.IO) { Api.getGroupChat(item.conversationId?.takeIf { id -> id.isNotBlank() } ?: item.id) }
                    }.getOrNull()
                    // A returned chat is opened as a GROUP item with no subtitle, last-message
                    // time or unread count. Otherwise a group with its own non-blank conversation
                    // id reports the chat as unavailable. An admin of a group without one is sent
                    // to the Members tab, and anyone else gets only the reload.
                    when {
                        chat != null -> onOpenChat(
                            ChatListItem(
                                id = chat.id, title = chat.title, subtitle = null, avatarUrl = chat.avatarUrl,
                                lastMessageAt = null, unreadCount = 0, kind = ChatKind.GROUP, memberCount = chat.memberCount,
                                createdBy = chat.createdBy, description = chat.description,
                            ),
                        )
                        item.conversationId?.isNotBlank() == true -> snackbar.showSnackbar("Чат сообщества недоступен")
                        item.isAdmin -> tab.value = GroupTab.Members
                    }
                    // Also runs after a chat was opened, before busy is cleared.
                    reload(scope, loading, groupId, group, posts, events, members, announcements, joinRequests, error, tab, news, newsError, todos, website, snackbar)
                    busy.value = false
                }
            },
        )
    }
}
