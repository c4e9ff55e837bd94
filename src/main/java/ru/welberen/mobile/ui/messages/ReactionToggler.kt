package ru.welberen.mobile.ui.messages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.welberen.mobile.data.ChatMessage

/**
 * Holds the user id and state so callers pass only (message, emoji). The work is done in
 * toggleReaction.
 */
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
