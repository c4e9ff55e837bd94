package ru.welberen.mobile.ui.messages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatMemberInfo

// Promotes the member to chat admin, marking them busy until the request finishes.
internal class MemberAdminAction6(
    private val member: ChatMemberInfo,
    private val scope: CoroutineScope,
    private val busyId: MutableState<String?>,
    private val chatId: String,
    private val onChanged: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val members: MutableState<List<ChatMemberInfo>>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Set before launching, so the member shows as busy from the tap itself, not from when the
        // coroutine starts.
        busyId.value = member.userId
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { Api.promoteChatAdmin(chatId, member.userId) } }
                .onSuccess {
                    reloadMembers(scope, loading, chatId, members, error)
                    onChanged()
                }
                .onFailure { error.value = it.message }
            // Sits after the whole chain, so busy clears after both success and failure.
            busyId.value = null
        }
    }
}
