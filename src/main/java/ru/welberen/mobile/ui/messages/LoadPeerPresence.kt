/*
 * Fetches a peer's presence and returns the raw Result, copying lastSeen into the caller's state
 * only on success.
 */
package ru.welberen.mobile.ui.messages

import androidx.compose.runtime.MutableState
import ru.welberen.mobile.data.Api

/** Загружает присутствие собеседника и обновляет last_seen. */
internal suspend fun loadPeerPresence(
    peer: String,
    peerLastSeen: MutableState<String?>,
): Result<Api.UserPresence?> {
    // On failure or a null presence, peerLastSeen keeps its old value; the caller still gets the
    // error through the Result.
    return runCatching { Api.getUserPresence(peer) }.also { result ->
        result.getOrNull()?.let { p ->
            peerLastSeen.value = p.lastSeen
        }
    }
}
