/*
 * Creates a group event from a title, description, start time string and location on the IO
 * dispatcher. On success it selects the Events tab, refreshes the screen state through reload and
 * confirms in a snackbar. On failure it shows the exception message or a fixed fallback.
 */
package ru.welberen.mobile.ui.groups

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.GroupAnnouncement
import ru.welberen.mobile.data.GroupEvent
import ru.welberen.mobile.data.GroupItem
import ru.welberen.mobile.data.GroupJoinRequest
import ru.welberen.mobile.data.GroupMember
import ru.welberen.mobile.data.GroupTodo
import ru.welberen.mobile.data.GroupWebsite
import ru.welberen.mobile.data.NewsItem
import ru.welberen.mobile.data.Post

internal suspend fun createEventAction(
    groupId: String,
    title: String,
    desc: String,
    startIso: String,
    location: String,
    snackbar: SnackbarHostState,
    tab: MutableState<GroupTab>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    group: MutableState<GroupItem?>,
    posts: MutableState<List<Post>>,
    events: MutableState<List<GroupEvent>>,
    members: MutableState<List<GroupMember>>,
    announcements: MutableState<List<GroupAnnouncement>>,
    joinRequests: MutableState<List<GroupJoinRequest>>,
    error: MutableState<String?>,
    news: MutableState<List<NewsItem>>,
    newsError: MutableState<String?>,
    todos: MutableState<List<GroupTodo>>,
    website: MutableState<GroupWebsite?>,
) {
    // startIso is passed on as a raw string with no parsing here, so its format is whatever
    // Api.createGroupEvent accepts. Only this call is guarded by runCatching.
    runCatching { withContext(Dispatchers.IO) { Api.createGroupEvent(groupId, title, desc, startIso, location) } }
        .onSuccess {
            // This is set before reload, so reload already receives the Events tab through the
            // same tab state.
            tab.value = GroupTab.Events
            reload(scope, loading, groupId, group, posts, events, members, announcements, joinRequests, error, tab, news, newsError, todos, website, snackbar)
            snackbar.showSnackbar("Событие создано")
        }
        .onFailure { snackbar.showSnackbar(it.message ?: "Не удалось создать событие") }
}
