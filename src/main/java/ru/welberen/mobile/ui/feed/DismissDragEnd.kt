/*
 * Settles a vertical dismiss drag when it ends: past the threshold it dismisses, otherwise it
 * springs back.
 */
package ru.welberen.mobile.ui.feed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import ru.welberen.mobile.ui.components.AppHaptics
import kotlin.math.abs

/**
 * Offsets beyond 140 in either direction count, so -150 dismisses and 120 springs back to zero.
 */
internal suspend fun Animatable<Float, AnimationVector1D>.dismissDragEnd(haptics: AppHaptics,onDismiss: () -> Unit){if (abs(value) > 140f) {
                                                    haptics.tick()
                                                    onDismiss()
                                                } else animateTo(0f, spring(stiffness = Spring.StiffnessMediumLow))}
