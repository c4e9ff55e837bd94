/*
 * ReactionToggler captures the user id, scope and shared states, so a view can call it with just a
 * message and an emoji. toggleReaction then does the work and edits the message list in place by
 * id.
 */
package ru.welberen.mobile.ui.messages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.ChatMessage

internal class ReactionToggler(
    private val myUserId: String,
    private val scope: CoroutineScope,
    private val messages: MutableState<List<ChatMessage>>,
    private val selectedMessage: MutableState<ChatMessage?>,
    private val error: MutableState<String?>,
) : (ChatMessage, String) -> Unit {
    override fun invoke(msg: ChatMessage, emoji: String) =
        toggleReaction(myUserId, scope, messages, selectedMessage, error, msg, emoji)
}

/** Сразу показывает реакцию, затем берёт копию сервера; при ошибке возвращает сообщение как было. */
private fun toggleReaction(
    myUserId: String,
    scope: CoroutineScope,
    messages: MutableState<List<ChatMessage>>,
    selectedMessage: MutableState<ChatMessage?>,
    error: MutableState<String?>,
    msg: ChatMessage,
    emoji: String,
) {
    fun put(m: ChatMessage) {
        // Replaces only the entry with the original message's id; if that message is no longer in
        // the list, nothing changes.
        messages.value = messages.value.map { if (it.id == msg.id) m else it }
    }
    put(msg.withReactionToggle(emoji, myUserId))
    selectedMessage.value = null
    scope.launch {
        // On success the server's message replaces the optimistic one, with isFromMe taken from
        // the original.
        runCatching { withContext(Dispatchers.IO) { toggleMessageReaction(msg, emoji) } }
            .onSuccess { put(it.copy(isFromMe = msg.isFromMe)) }
            .onFailure {
                put(msg)
                error.value = it.message
            }
    }
}
