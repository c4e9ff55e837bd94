/*
 * Turns vertical drags into movement of the dismiss offset. Each drag delta is applied in a
 * launched coroutine, and drag end hands off to the settle-or-dismiss step.
 */
package ru.welberen.mobile.ui.feed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welberen.mobile.ui.components.AppHaptics

/**
 * Checked once when this function starts: while zoomed past 1.01 or with comments open, it returns
 * without listening for drags.
 */
internal suspend fun PointerInputScope.detectDismissDrag(scale: MutableFloatState,showComments: MutableState<Boolean>,scope: CoroutineScope,dismissY: Animatable<Float, AnimationVector1D>,haptics: AppHaptics,onDismiss: () -> Unit){if (scale.floatValue <= 1.01f && !showComments.value) {
                        // Each callback launches on scope because the Animatable calls suspend and
                        // the gesture callbacks do not.
                        detectVerticalDragGestures(
                            onVerticalDrag = { change, dragAmount ->
                                scope.launch { dismissY.applyDismissDrag(dragAmount) }
                            },
                            onDragEnd = {
                                scope.launch { dismissY.dismissDragEnd(haptics, onDismiss) }
                            }
                        )
                    }}
