/*
 * Shifts the dismiss offset by each drag delta at once, with no animation.
 */
package ru.welberen.mobile.ui.feed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun Animatable<Float, AnimationVector1D>.applyDismissDrag(dragAmount: Float){snapTo(value + dragAmount)}
