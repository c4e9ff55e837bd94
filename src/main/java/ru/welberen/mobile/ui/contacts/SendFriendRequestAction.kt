package ru.welberen.mobile.ui.contacts

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welberen.mobile.data.FriendRelationIds
import ru.welberen.mobile.data.SearchUserItem

/**
 * Click handler that marks this user busy and starts the friend request in the given scope.
 */
internal class SendFriendRequestAction(
    private val user: SearchUserItem,
    private val scope: CoroutineScope,
    private val busyUserId: MutableState<String?>,
    private val relations: MutableState<FriendRelationIds>,
    private val status: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Mark the user as busy so the add button is disabled while the request runs
        busyUserId.value = user.id
        // busyUserId is set before launching, so the button disables at once; this class never
        // clears it.
        scope.launch { sendFriendRequest(user, relations, status, busyUserId) }
    }
}
