/*
 * Sets a float Animatable to 0 at once, cancelling any running animation rather than animating.
 */
package ru.welberen.mobile.ui.feed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun Animatable<Float, AnimationVector1D>.ProgressSnapToZero() {
    snapTo(0f)
}
