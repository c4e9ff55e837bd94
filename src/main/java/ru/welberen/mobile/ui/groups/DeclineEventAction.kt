/*
 * Sends a declining RSVP for one group event, passing false where the attend action passes true,
 * and then reloads the group screen's data. Calling an instance launches a coroutine in the
 * captured scope. That coroutine runs the request on the IO dispatcher, waits for it, and then
 * hands the scope and all captured state holders to reload.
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
 * Takes the same constructor arguments in the same order as AttendEventAction, so call sites can
 * build either action from one set of holders.
 */
internal class DeclineEventAction(
    private val scope: CoroutineScope,
    private val event: GroupEvent,
    private val loading: MutableState<Boolean>,
    private val groupId: String,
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
    private val snackbar: SnackbarHostState
) {
    operator fun invoke() {
        // Launching here keeps the caller unblocked; a call such as action() returns before the
        // request is sent.
        scope.launch {
            // A failed request is ignored; the group is reloaded either way.
            runCatching { withContext(Dispatchers.IO) { Api.rsvpEvent(event.id, false) } }
            // Control returns to the scope's own dispatcher after withContext, and reload runs
            // there only once the decline request has completed or failed.
            reload(scope, loading, groupId, group, posts, events, members, announcements,
                   joinRequests, error, tab, news, newsError, todos, website, snackbar)
        }
    }
}
