/*
 * Approves one join request when invoked and then refreshes the whole group screen. The class
 * holds every piece of group screen state so that a successful approval can hand all of it to
 * reload in one call. The network call runs off the main thread. Success or failure is reported
 * through the shared snackbar host.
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
 * Implementing () -> Unit lets an instance be passed directly wherever a no-argument click handler
 * is expected.
 */
class ApproveJoinRequestAction(
    private val scope: CoroutineScope,
    private val request: GroupJoinRequest,
    private val snackbarHostState: SnackbarHostState,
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
    private val websiteState: MutableState<GroupWebsite?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // runCatching turns any exception from the approval call, such as a network error,
            // into a failure result instead of crashing the coroutine. withContext moves the call
            // onto the IO dispatcher.
            runCatching { withContext(Dispatchers.IO) { Api.approveJoinRequest(request.id) } }
                .onSuccess {
                    // showSnackbar suspends until the message is dismissed or times out, so reload
                    // starts only after the confirmation has gone.
                    snackbarHostState.showSnackbar("Заявка одобрена")
                    // Reload receives the same scope, states and snackbar host held by this
                    // action, so it can refresh the group and all of its lists after the approval.
                    reload(
                        scope,
                        loadingState,
                        groupId,
                        groupState,
                        postsState,
                        eventsState,
                        membersState,
                        announcementsState,
                        joinRequestsState,
                        errorState,
                        tabState,
                        newsState,
                        newsErrorState,
                        todosState,
                        websiteState,
                        snackbarHostState
                    )
                }
                .onFailure { error ->
                    snackbarHostState.showSnackbar(error.message ?: "Ошибка")
                }
        }
    }
}
