package ru.welberen.mobile.ui.feed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun Animatable<Float, AnimationVector1D>.ProgressSnapToZero2() {
    // Resets progress to 0 immediately; an in-flight animation is cancelled.
    snapTo(0f)
}
