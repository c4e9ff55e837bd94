package ru.welberen.mobile.ui.feed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welberen.mobile.data.Api
import ru.welberen.mobile.data.StoryItem

// Runs the reaction request on the IO dispatcher; stores the returned reaction or shows the error message.
suspend fun toggleStoryReaction(
    selected: Boolean,
    current: StoryItem,
    type: String,
    myReaction: MutableState<String?>,
    statusMsg: MutableState<String?>
) {
    // Any failure of sendReactionToggle is captured here rather than thrown to the caller.
    val result = runCatching {
        withContext(Dispatchers.IO) { sendReactionToggle(selected, current, type) }
    }
    // On failure myReaction keeps its previous value.
    result.onSuccess { myReaction.value = it }
    // A throwable without a message sets statusMsg to null. A cancellation, e.g. the viewer
    // closing, is passed on and is no failure.
    result.exceptionOrNull()?.let { if (it is CancellationException) throw it; statusMsg.value = it.message }
}

// Takes the reaction back when it was selected, otherwise sets it; returns the reaction now set ("" for none).
private fun sendReactionToggle(selected: Boolean, current: StoryItem, type: String): String =
    if (selected) {
        Api.removeStoryReaction(current.id)
        ""
    } else {
        Api.addStoryReaction(current.id, type)
        type
    }
