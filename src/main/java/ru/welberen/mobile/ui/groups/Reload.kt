/*
 * Refreshes every part of a group page by writing into the caller's state holders from one
 * coroutine. The four requests run one after another on the IO dispatcher. Each is wrapped on its
 * own, so one failure never stops the next. The loading flag is raised before the first request
 * and lowered after the last.
 */
package ru.welberen.mobile.ui.groups

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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

/**
 * Reloads the whole group page: the group with its posts, events, members, announcements and join
 * requests, then its news, tasks and website. Returns at once; the work runs in [scope]. A failed
 * part keeps what the screen showed and, for the group and the news, says why.
 */
internal fun reload(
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
    snackbar: SnackbarHostState,
) {
    // Each state write runs on the scope's dispatcher after its withContext returns, not on the IO
    // thread.
    scope.launch {
        loading.value = true
        // One getGroup call supplies the group and five lists, so all six are replaced together or
        // none is.
        runCatching { withContext(Dispatchers.IO) { Api.getGroup(groupId) } }
            .onSuccess { detail ->
                group.value = detail.group
                posts.value = detail.posts
                events.value = detail.upcomingEvents
                members.value = detail.members
                announcements.value = detail.announcements
                joinRequests.value = detail.joinRequests
                // A successful load clears an earlier error message.
                error.value = null
            }
            .onFailure { error.value = it.message ?: "Не удалось загрузить группу" }
        // The news request runs whether or not the group request succeeded.
        runCatching { withContext(Dispatchers.IO) { Api.getGroupNews(groupId) } }
            .onSuccess {
                news.value = it
                newsError.value = null
            }
            .onFailure { newsError.value = it.message ?: "Не удалось загрузить новости" }
        // A failure in tasks or the website sets no error; the old value stays.
        runCatching { withContext(Dispatchers.IO) { Api.getGroupTodos(groupId) } }.onSuccess { todos.value = it }
        runCatching { withContext(Dispatchers.IO) { Api.getGroupWebsite(groupId) } }.onSuccess { website.value = it }
        // Lowered after the last request, whatever each one returned.
        loading.value = false
    }
}
