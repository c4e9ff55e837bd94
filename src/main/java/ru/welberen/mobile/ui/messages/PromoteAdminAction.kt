/*
 * Grants the chat admin role to one member through a parameterless callback the parent can invoke
 * directly. The shared states track progress: busyId comes first, then a reloaded member list on
 * success or an error message on failure.
 */
package ru.welberen.mobile.ui.messages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatMemberInfo

/**
 * Marks the member as busy, promotes them to chat admin on the IO dispatcher,
 * then reloads the member list and notifies the parent.
 */
internal class PromoteAdminAction(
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
        // This is written before launching, so the busy marker is visible before the network call
        // begins.
        busyId.value = member.userId
        scope.launch {
            val result = runCatching {
                // withContext keeps the API call off the scope's dispatcher, and runCatching turns
                // any thrown exception into a failed result.
                withContext(Dispatchers.IO) { Api.promoteChatAdmin(chatId, member.userId) }
            }
            if (result.isSuccess) {
                reloadMembers(scope, loading, chatId, members, error)
                onChanged()
            }
            result.exceptionOrNull()?.let { error.value = it.message }
            // busyId is cleared whether the call succeeded or failed.
            busyId.value = null
        }
    }
}
