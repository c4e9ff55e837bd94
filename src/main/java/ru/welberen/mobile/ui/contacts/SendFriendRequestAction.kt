package ru.welberen.mobile.ui.contacts

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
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

/**
 * Sends the request on the IO dispatcher. A sent request joins the outgoing ids, so the row shows
 * «Заявка»; the status says how it went, and the row is no longer busy either way.
 */
internal suspend fun sendFriendRequest(
    user: SearchUserItem,
    relations: MutableState<FriendRelationIds>,
    status: MutableState<String?>,
    busyUserId: MutableState<String?>,
) {
    runCatching { withContext(Dispatchers.IO) { Api.sendFriendRequest(user.id) } }
        .onSuccess { sent ->
            if (sent) {
                relations.value = relations.value.copy(outgoingToIds = relations.value.outgoingToIds + user.id)
                status.value = "Заявка отправлена: ${user.fullName}"
            } else {
                status.value = "Не удалось отправить заявку"
            }
        }
        .onFailure { status.value = it.message }
    busyUserId.value = null
}
