/*
 * Removes one member from a group chat on the IO dispatcher. On success it launches a member
 * reload in the given scope and calls onChanged at once, before the new list arrives; on failure
 * the message goes to error.
 */
package ru.welberen.mobile.ui.messages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatMemberInfo

internal suspend fun kickChatMember(
    chatId: String,
    member: ChatMemberInfo,
    onChanged: () -> Unit,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    members: MutableState<List<ChatMemberInfo>>,
    error: MutableState<String?>,
    busyId: MutableState<String?>,
) {
    runCatching { withContext(Dispatchers.IO) { Api.removeChatMember(chatId, member.userId) } }
        .onSuccess { reloadMembers(scope, loading, chatId, members, error); onChanged() }
        .onFailure { error.value = it.message }
    // Cleared on both outcomes.
    busyId.value = null
}
