/*
 * Turns one press on the record control into either a tap or a hold. A release before the
 * long-press timeout toggles the mode. A hold starts recording and streams the clamped horizontal
 * drag and the cancel hint until the pointer lifts. It then resets the drag and hint and reports
 * whether the release was a cancel.
 */
package ru.welberen.mobile.ui.messages

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.awaitRecordGesture(
    onToggleMode: () -> Unit,
    onDragX: (Float) -> Unit,
    onCancelHintChange: (Boolean) -> Unit,
    onPressRecord: () -> Unit,
    cancelThreshold: Float,
    onReleaseRecord: (Boolean) -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // A release before the long-press timeout counts as a tap and toggles the mode.
    val earlyUp = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        waitForUpOrCancellation()
    }
    if (earlyUp != null) {
        onToggleMode()
        return
    }

    var cancelled = false
    onDragX(0f)
    onCancelHintChange(false)
    onPressRecord()
    try {
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull() ?: break
            // cancelThreshold must be zero or negative, because coerceIn throws when its minimum
            // exceeds zero. With -100 the offset is clamped to -150..0, so a drag to -120 marks
            // the gesture cancelled.
            val offsetX = (change.position.x - down.position.x).coerceIn(cancelThreshold * 1.5f, 0f)
            onDragX(offsetX)
            cancelled = offsetX <= cancelThreshold
            onCancelHintChange(cancelled)
            if (!change.pressed) {
                change.consume()
                break
            }
            change.consume()
        }
    } finally {
        // This also runs when the coroutine is cancelled, so the drag and hint reset and the
        // release is still reported.
        onDragX(0f)
        onCancelHintChange(false)
        onReleaseRecord(cancelled)
    }
}
