/*
 * Toggles a message in the multi-select set without reading the current mode, using the same rules
 * as MessageTapHandler's selection branch: calls and system messages are skipped and additions
 * stop at MAX_FORWARD_MESSAGES.
 */
package ru.welberen.mobile.ui.messages

import androidx.compose.runtime.MutableState
import ru.welberen.mobile.data.ChatMessage

internal class SelectMessageHandler(
    private val selectedIds: MutableState<Set<String>>,
    private val error: MutableState<String?>,
    private val selectionMode: MutableState<Boolean>,
) : (ChatMessage) -> Unit {
    override fun invoke(msg: ChatMessage) {
        if (msg.isCall || msg.isSystem) return
        selectedIds.value =
            when {
                msg.id in selectedIds.value -> selectedIds.value - msg.id
                selectedIds.value.size >= MAX_FORWARD_MESSAGES -> {
                    error.value = "Можно выбрать не больше $MAX_FORWARD_MESSAGES сообщений"
                    selectedIds.value
                }
                else -> selectedIds.value + msg.id
            }
        // A toggle that empties the set turns selection mode off.
        if (selectedIds.value.isEmpty()) selectionMode.value = false
    }
}
