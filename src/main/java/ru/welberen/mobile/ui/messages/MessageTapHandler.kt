/*
 * Routes a tap on a message: calls and system messages are ignored; in selection mode the tap adds
 * or removes the message's id, otherwise the message is stored as the selected one.
 */
package ru.welberen.mobile.ui.messages

import androidx.compose.runtime.MutableState
import ru.welberen.mobile.data.ChatMessage

internal class MessageTapHandler(
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
    private val error: MutableState<String?>,
    private val selectedMessage: MutableState<ChatMessage?>,
) : (ChatMessage) -> Unit {
    override fun invoke(msg: ChatMessage) {
        if (msg.isCall || msg.isSystem) return
        if (selectionMode.value) {
            selectedIds.value =
                when {
                    msg.id in selectedIds.value -> selectedIds.value - msg.id
                    // At MAX_FORWARD_MESSAGES a new id is refused and an error is shown;
                    // deselecting is still allowed.
                    selectedIds.value.size >= MAX_FORWARD_MESSAGES -> {
                        error.value = "Можно выбрать не больше $MAX_FORWARD_MESSAGES сообщений"
                        selectedIds.value
                    }
                    else -> selectedIds.value + msg.id
                }
            // Emptying the set ends selection mode.
            if (selectedIds.value.isEmpty()) selectionMode.value = false
        } else {
            selectedMessage.value = msg
        }
    }
}
