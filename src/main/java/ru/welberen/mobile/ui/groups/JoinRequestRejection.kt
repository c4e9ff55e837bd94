/*
 * Rejects one group join request away from the main thread and reports the outcome in a snackbar.
 * On success it confirms and then hands every held screen state to reload so the group page is
 * refreshed. On failure only the error message is shown, and no state passed in is touched here.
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

internal class JoinRequestRejection(
    private val request: GroupJoinRequest,
    private val snackbar: SnackbarHostState,
    private val scope: CoroutineScope,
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
) {
    /**
     * showSnackbar suspends until the message is dismissed, so reload starts only after the
     * confirmation has gone away.
     */
    suspend fun invoke() {
        // The rejection itself runs off the main thread; any failure ends up in the result
        val result = runCatching {
            withContext(Dispatchers.IO) {
                rejectJoinRequest(request)
            }
        }
        if (result.isSuccess) {
            snackbar.showSnackbar("Заявка отклонена")
            // The scope and states are forwarded unchanged, with the snackbar moved to the last
            // argument.
            reload(
                scope, loadingState, groupId, groupState, postsState, eventsState, membersState, announcementsState, joinRequestsState, errorState, tabState, newsState, newsErrorState, todosState, websiteState, snackbar
            )
        } else {
            // A generic text stands in when the exception has no message, so the snackbar always
            // gets a non-null string.
            snackbar.showSnackbar(result.exceptionOrNull()?.message ?: "Ошибка")
        }
    }
}
