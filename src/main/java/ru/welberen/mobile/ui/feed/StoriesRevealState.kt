/*
 * Controls a stories tray pulled down above a lazy feed: drags snap an Animatable between 0 and
 * maxPx, while flings and expand/collapse settle it fully open or closed with a spring. Every
 * position passes through applyProgress, which derives progress, expanded and at most one softTick
 * per opening.
 */
package ru.welberen.mobile.ui.feed

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Stable
class StoriesRevealState(
    private val scope: CoroutineScope,
    private val context: Context,
    private val maxPx: Float,
    private val listState: LazyListState,
) {
    /**
     * Tray height in pixels; the single source of position that all drags and settles read and
     * write.
     */
    private val anim = Animatable(0f)
    var expanded by mutableStateOf(false)
        private set
    var progress by mutableFloatStateOf(0f)
        private set
    /**
     * Cleared only when the tray reaches 0, so closing partway and reopening does not tick again.
     */
    private var hapticFired = false

    val maxHeightPx: Float
        get() = maxPx

    private fun applyProgress(value: Float) {
        // Example: maxPx 300 and value 150 give 0.5; a non-positive maxPx yields 0 instead of
        // dividing.
        progress = if (maxPx <= 0f) 0f else (value / maxPx).coerceIn(0f, 1f)
        // Within 1px of maxPx counts as fully open, absorbing float error from the spring.
        if (value >= maxPx - 1f) {
            if (!expanded) {
                expanded = true
                if (!hapticFired) {
                    hapticFired = true
                    softTick(context)
                }
            }
        } else if (value <= 0f) {
            expanded = false
            hapticFired = false
        } else {
            expanded = false
        }
    }

    private suspend fun snapTo(value: Float) {
        anim.snapTo(value)
        applyProgress(value)
    }

    private suspend fun settle(open: Boolean) {
        val target = if (open) maxPx else 0f
        anim.animateTo(target, animationSpec = SoftSpring) {
            applyProgress(value)
        }
        // Reapplies the exact target once the animation finishes so state matches the rest
        // position.
        applyProgress(target)
        if (open && !hapticFired) {
            hapticFired = true
            softTick(context)
        }
        if (!open) hapticFired = false
    }

    fun expand() {
        scope.launch { settle(true) }
    }

    fun collapse() {
        scope.launch { settle(false) }
    }

    val nestedScrollConnection = object : NestedScrollConnection {
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            // Swipe up collapses the tray before LazyColumn scrolls.
            if (available.y < 0f && anim.value > 0f) {
                val target = (anim.value + available.y * CloseDragFactor).coerceAtLeast(0f)
                scope.launch { snapTo(target) }
                // Consumes the full unscaled delta so the list stays still while the tray closes;
                // snapTo runs later, so anim.value is still the old value here.
                val consumedY = if (target == anim.value) 0f else available.y
                return Offset(x = 0f, y = consumedY)
            }
            return Offset.Zero
        }

        override fun onPostScroll(
            consumed: Offset,
            available: Offset,
            source: NestedScrollSource,
        ): Offset {
            // Swipe down opens the tray only from the very top of the feed.
            if (available.y > 0f && !listState.canScrollBackward) {
                // Reached only with leftover downward delta the list could not use while at its
                // top.
                val target = (anim.value + available.y * OpenDragFactor).coerceAtMost(maxPx)
                if (target != anim.value) {
                    scope.launch { snapTo(target) }
                    return Offset(x = 0f, y = available.y)
                }
            }
            return Offset.Zero
        }

        override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
            val p = if (maxPx <= 0f) 0f else anim.value / maxPx
            val hardDown = available.y >= OpenFlingVelocity
            val hardUp = available.y <= CloseFlingVelocity
            // Hard flings win; otherwise the threshold depends on the current expanded state, so
            // opening and closing can require different travel.
            val open = when {
                hardDown -> true
                hardUp -> false
                expanded -> p >= CloseSettleThreshold
                else -> p >= OpenSettleThreshold
            }
            settle(open)
            return Velocity.Zero
        }
    }
}
