/*
 * Turns join request rejection into a plain () -> Unit callback by launching the suspending
 * JoinRequestRejection in the given scope. Each call starts its own coroutine and builds a fresh
 * rejection from the same request and states, so calling it twice sends two independent
 * rejections.
 */
package ru.welberen.mobile.ui.groups

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welberen.mobile.data.GroupAnnouncement
import ru.welberen.mobile.data.GroupEvent
import ru.welberen.mobile.data.GroupItem
import ru.welberen.mobile.data.GroupJoinRequest
import ru.welberen.mobile.data.GroupMember
import ru.welberen.mobile.data.GroupTodo
import ru.welberen.mobile.data.GroupWebsite
import ru.welberen.mobile.data.NewsItem
import ru.welberen.mobile.data.Post

internal class RejectJoinRequestLauncher(
    private val scope: CoroutineScope,
    private val request: GroupJoinRequest,
    private val snackbar: SnackbarHostState,
    private val loadingState: MutableState<Boolean>,
    private val groupId: String,
    private val groupState: MutableState<GroupItem?>,
    private val postsState: MutableState<List<Post>>,
    private val eventsState: MutableState<List<GroupEvent>>,
    private val membersState: MutableState<List<GroupMember>>,
    private val announcementsState: MutableState<List<GroupAnnouncement>>,
    private val joinRequestsState: MutableState<List<GroupJoinRequest>>,
    private val errorState: MutableState<String?>,
    private val tabState: MutableState<GroupTab>,
    private val newsState: MutableState<List<NewsItem>>,
    private val newsErrorState: MutableState<String?>,
    private val todosState: MutableState<List<GroupTodo>>,
    private val websiteState: MutableState<GroupWebsite?>,
) : () -> Unit {
    /**
     * Returns at once. The rejection, its snackbar and the reload run later in the launched
     * coroutine and stop if scope is cancelled.
     */
    override fun invoke() {
        scope.launch {
            // The launching scope is passed on as well, because the rejection forwards it to
            // reload.
            JoinRequestRejection(
                request, snackbar, scope, loadingState, groupId, groupState, postsState, eventsState, membersState, announcementsState, joinRequestsState, errorState, tabState, newsState, newsErrorState, todosState, websiteState
            ).invoke()
        }
    }
}
