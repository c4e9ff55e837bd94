/*
 * Holds paused true for as long as a press lasts, then false on release or cancel; live stories
 * are never paused.
 */
package ru.welberen.mobile.ui.feed

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

suspend fun PressGestureScope.StoryPressPauser(
    isLive: Boolean,
    paused: MutableState<Boolean>
) {
    if (isLive) return
    paused.value = true
    tryAwaitRelease()
    paused.value = false
}
