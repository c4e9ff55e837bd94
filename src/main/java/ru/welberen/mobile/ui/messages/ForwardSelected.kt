package ru.welberen.mobile.ui.messages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatKind
import ru.welberen.mobile.data.ChatListItem

internal suspend fun forwardSelected(
    ids: List<String>,
    target: ChatListItem,
    forwarding: MutableState<Boolean>,
    forwardIds: MutableState<List<String>?>,
    error: MutableState<String?>,
) {
    val result = runCatching { withContext(Dispatchers.IO) { sendForwarded(ids, target) } }
    // Cleared before checking the outcome, so the progress state ends on both success and failure.
    forwarding.value = false
    result
        .onSuccess {
            forwardIds.value = null
            error.value = "Переслано: ${ids.size}"
            // The count stays visible for 1.8 seconds before being cleared.
            delay(1_800)
            // Clear the status only if nothing replaced it while waiting
            if (error.value == "Переслано: ${ids.size}") error.value = null
        }
        .onFailure { error.value = it.message ?: "Не удалось переслать" }
}

/** По одному сообщению: в личный диалог (и «Избранное») по id собеседника, в группу по id чата. */
private fun sendForwarded(ids: List<String>, target: ChatListItem) {
    ids.forEach { id ->
        when (target.kind) {
            ChatKind.DIRECT -> Api.forwardMessage(id, receiverId = target.peerUserId)
            ChatKind.GROUP -> Api.forwardMessage(id, chatId = target.id)
        }
    }
}
