package ru.welberen.mobile.ui.feed

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welberen.mobile.data.ApiClient
import ru.welberen.mobile.data.PostAuthor
import ru.welberen.mobile.data.StoryItem

// Part of the story viewer overlay: small accessors for its delegated state
// and the click handlers that act on the current story.

private fun onOpenLiveClick(onOpenLive: (String, Boolean) -> Unit, current: StoryItem, isOwn: Boolean) {
    onOpenLive(current.id, isOwn)
}

private fun onDeleteClick(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    isLive: Boolean,
    current: StoryItem,
    onDeleted: (String) -> Unit,
    onClose: () -> Unit,
    statusMsgState: MutableState<String?>,
) {
    // Ignore repeated taps while a delete is already running
    if (isBusy(busyState)) return
    // Set before launching so a second tap arrives to a busy flag that is already true.
    setBusy(busyState, true)
    scope.launch {
        runCatching {
            // Live entries and ordinary stories are deleted through different endpoints.
            if (isLive) ApiClient.deleteLive(current.id) else ApiClient.deleteStory(current.id)
        }.onSuccess {
            onDeleted(current.id)
            onClose()
        }.onFailure {
            setStatusMsg(statusMsgState, "не удалось удалить: ${it.message?.take(80)}")
            setBusy(busyState, false)
        }
    }
}

private fun onSelectReaction(
    scope: CoroutineScope,
    selected: Boolean,
    current: StoryItem,
    type: String,
    myReactionState: MutableState<String?>,
) {
    scope.launch {
        // A selected reaction tapped again is removed instead of being sent again.
        if (selected) {
            // Local state changes only after the server call succeeds. Failures are dropped and
            // the previous reaction stays shown.
            runCatching { ApiClient.removeStoryReaction(current.id) }
                .onSuccess { setMyReaction(myReactionState, null) }
        } else {
            runCatching { ApiClient.reactStory(current.id, type) }
                .onSuccess { setMyReaction(myReactionState, type) }
        }
    }
}

private fun onReplyClick(
    current: StoryItem,
    onReplyToAuthor: (PostAuthor, String) -> Unit,
    onClose: () -> Unit,
    replyTextState: MutableState<String>,
) {
    // A story without an author cannot be answered. The tap does nothing and the overlay stays
    // open.
    val author = current.author ?: return
    // Blank or whitespace-only input falls back to a default text, so the reply is never empty.
    val txt = getReplyText(replyTextState).trim().ifBlank { "↩️ на вашу историю" }
    onReplyToAuthor(author, txt)
    onClose()
}

private fun setIndex(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun getIndex(state: MutableIntState): Int {
    return state.intValue
}

private fun isPaused(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPaused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getMyReaction(state: MutableState<String?>): String? {
    return state.value
}

private fun setMyReaction(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun getReplyText(state: MutableState<String>): String {
    return state.value
}

private fun setReplyText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun isShowStats(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setShowStats(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getStatusMsg(state: MutableState<String?>): String? {
    return state.value
}

private fun setStatusMsg(state: MutableState<String?>, value: String?) {
    state.value = value
}
