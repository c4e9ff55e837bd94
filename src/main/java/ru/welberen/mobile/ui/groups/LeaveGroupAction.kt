/*
 * Leaves a group and then refreshes the group screen's shared state. The request runs on the IO
 * dispatcher. On success, a confirmation snackbar is shown and then reload gets the screen's state
 * holders; on failure, the exception message is shown, or a fallback text if it has none.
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

internal suspend fun leaveGroupAction(
    group: GroupItem,
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    groupId: String,
    groupState: MutableState<GroupItem?>,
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
    // withContext moves the blocking request off the caller's dispatcher, and runCatching turns
    // any thrown error into the onFailure branch.
    runCatching { withContext(Dispatchers.IO) { leaveGroupRequest(group) } }.onSuccess {
        // showSnackbar suspends until the message is dismissed or times out, so reload starts only
        // afterwards.
        snackbar.showSnackbar("Вы вышли из группы")
        reload(
            scope,
            loading,
            groupId,
            groupState,
            posts,
            events,
            members,
            announcements,
            joinRequests,
            error,
            tab,
            news,
            newsError,
            todos,
            website,
            snackbar
        )
    }.onFailure { snackbar.showSnackbar(it.message ?: "Не удалось выйти") }
    // This runs after either branch, once its snackbar has finished.
    busy.value = false
}
