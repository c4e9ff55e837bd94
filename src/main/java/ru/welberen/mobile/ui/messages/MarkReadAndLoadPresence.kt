package ru.welberen.mobile.ui.messages

import androidx.compose.runtime.MutableState
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.ChatKind
import ru.welberen.mobile.data.ChatListItem

/** Отмечает переписку прочитанной, а для DM подгружает
 *  присутствие собеседника (last_seen и аватар). */
internal suspend fun markReadAndLoadPresence(
    chat: ChatListItem,
    isSavedMessages: Boolean,
    myUserId: String,
    peerLastSeen: MutableState<String?>,
    peerAvatar: MutableState<String>,
) {
    // DM conversation id is "DM_" followed by both user ids sorted and joined with "_"
    runCatching {
        // Failures here are swallowed, so the presence lookup below still runs.
        when (chat.kind) {
            ChatKind.DIRECT -> chat.peerUserId?.let { peer ->
                val conv = "DM_${listOf(myUserId, peer).sorted().joinToString("_")}"
                Api.markConversationAsRead(conv)
            }
            ChatKind.GROUP -> Api.markConversationAsRead(chat.id)
        }
    }

    if (chat.kind == ChatKind.DIRECT && !isSavedMessages) {
        val peer = chat.peerUserId?.takeIf { it.isNotBlank() }
        if (peer != null) {
            runCatching { Api.getUserPresence(peer) }.getOrNull()?.let { p ->
                peerLastSeen.value = p.lastSeen
                // A blank photo keeps the current avatar rather than clearing it.
                if (!p.profilePhoto.isNullOrBlank()) {
                    peerAvatar.value = p.profilePhoto
                }
            }
        }
    }
}
