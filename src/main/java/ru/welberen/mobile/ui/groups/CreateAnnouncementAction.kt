/*
 * Publishes a group announcement on the IO dispatcher, then switches the screen to the content
 * tab, refreshes the group state through reload and reports the result in a snackbar. A failed
 * request changes no state and only shows the error text.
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

internal suspend fun createAnnouncementAction(
    groupId: String,
    title: String,
    content: String,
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
    // Only the API call sits inside runCatching, so an exception thrown by reload or showSnackbar
    // in the handlers below is not caught here.
    runCatching { withContext(Dispatchers.IO) { Api.createGroupAnnouncement(groupId, title, content) } }
        .onSuccess {
            // This is set before reload, so reload already receives the Content tab through the
            // same tab state.
            tab.value = GroupTab.Content
            reload(scope, loading, groupId, group, posts, events, members, announcements, joinRequests, error, tab, news, newsError, todos, website, snackbar)
            // showSnackbar suspends until the message is dismissed, so this function returns only
            // after that.
            snackbar.showSnackbar("Объявление опубликовано")
        }
        .onFailure { snackbar.showSnackbar(it.message ?: "Не удалось опубликовать") }
}
