/*
 * Reloads a chat's member list into Compose state: the blocking fetch runs on the IO dispatcher
 * inside the caller's scope, and the loading flag brackets it.
 */
package ru.welberen.mobile.ui.messages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatMemberInfo

internal fun loadGroupChatMembers(chatId: String): List<ChatMemberInfo> = Api.getChatMembers(chatId)

/** Перечитывает участников чата в фоне; ошибка остаётся в [error], список — прежним. */
internal fun reloadMembers(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    chatId: String,
    members: MutableState<List<ChatMemberInfo>>,
    error: MutableState<String?>,
) {
    // Set before launching, so the loading flag is already on when this function returns.
    loading.value = true
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { loadGroupChatMembers(chatId) } }
            .onSuccess { members.value = it }
            .onFailure { error.value = it.message }
        // Runs after either outcome, because runCatching absorbs the exception.
        loading.value = false
    }
}
