/*
 * Sends a join request for the group off the main thread and reports the outcome in a snackbar. A
 * blank server reply becomes a default text. On success it calls reload with the screen's state
 * holders, and on failure it shows the error message. The busy flag is cleared after either
 * outcome.
 */
package ru.welberen.mobile.ui.groups

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.GroupAnnouncement
import ru.welberen.mobile.data.GroupEvent
import ru.welberen.mobile.data.GroupItem
import ru.welberen.mobile.data.GroupJoinRequest
import ru.welberen.mobile.data.GroupMember
import ru.welberen.mobile.data.GroupTodo
import ru.welberen.mobile.data.GroupWebsite
import ru.welberen.mobile.data.NewsItem
import ru.welberen.mobile.data.Post

// Вступление в группу: сообщение об итоге, перезагрузка данных при успехе, сброс флага занятости.
internal suspend fun joinGroupAction(
    item: GroupItem,
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    groupId: String,
    group: MutableState<GroupItem?>,
    posts: MutableState<List<Post>>,
    events: MutableState<List<GroupEvent>>,
    members: MutableState<List<GroupMember>>,
    announcements: MutableState<List<GroupAnnouncement>>,
    joinRequests: MutableState<List<GroupJoinRequest>>,
    error: MutableState<String?>,
    tab: MutableState<GroupTab>,
    news: MutableState<List<NewsItem>>,
    newsError: MutableState<String?>,
    todos: MutableState<List<GroupTodo>>,
    website: MutableState<GroupWebsite?>,
    busy: MutableState<Boolean>,
) {
    // Any exception from the request ends in onFailure instead of propagating to the caller.
    runCatching {
        withContext(Dispatchers.IO) { joinGroupRequest(item) }
    }.onSuccess { msg ->
        snackbar.showSnackbar(msg.ifBlank { "Заявка отправлена" })
        // This runs only after a successful request, and it passes along every state holder this
        // function received.
        reload(scope, loading, groupId, group, posts, events, members, announcements, joinRequests, error, tab, news, newsError, todos, website, snackbar)
    }.onFailure { error ->
        snackbar.showSnackbar(error.message ?: "Не удалось вступить")
    }
    // showSnackbar suspends until the message is dismissed, so busy remains true while the
    // snackbar is shown.
    busy.value = false
}
