/*
 * Supplies the pieces for a stories panel revealed above the feed list: its full height, a soft
 * spring, drag and settle tuning values, a remembered StoriesRevealState, a modifier that attaches
 * that state's nested scroll connection, and a short haptic tick. The state is built from the
 * panel height in pixels, a composition-bound coroutine scope and the current Context. Callers
 * obtain it with rememberStoriesRevealState and then pass it to storiesRevealNestedScroll on the
 * scrolling container.
 */
package ru.welberen.mobile.ui.feed

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.animation.core.spring
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/** Полная высота панели сторис. */
val FeedStoriesExpandedHeight = 104.dp

/** Мягкая пружина. */
internal val SoftSpring = spring<Float>(dampingRatio = 0.88f, stiffness = 140f)

internal const val OpenDragFactor = 0.28f
internal const val CloseDragFactor = 0.36f
internal const val OpenSettleThreshold = 0.62f
internal const val CloseSettleThreshold = 0.42f
/**
 * The open and close fling velocities carry opposite signs.
 */
internal const val OpenFlingVelocity = 2200f
internal const val CloseFlingVelocity = -1800f

/**
 * Запоминает [StoriesRevealState] для списка ленты;
 * пересоздаётся при смене [listState] или высоты панели в пикселях.
 */
@Composable
fun rememberStoriesRevealState(listState: LazyListState): StoriesRevealState {
    val density = LocalDensity.current
    // Pixel height depends on screen density, for example 104 dp at density 2.75 is 286 px, so a
    // density change yields a new remember key.
    val maxPx = with(density) { FeedStoriesExpandedHeight.toPx() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Scope and context are captured at creation but are not keys, so only a new listState or
    // pixel height rebuilds the state.
    return remember(listState, maxPx) {
        StoriesRevealState(
            scope = scope,
            context = context,
            maxPx = maxPx,
            listState = listState,
        )
    }
}

/** Подключает nested scroll состояния раскрытия сторис. */
fun Modifier.storiesRevealNestedScroll(reveal: StoriesRevealState): Modifier =
    this.nestedScroll(reveal.nestedScrollConnection)

internal fun softTick(context: Context) {
    runCatching {
        // VibratorManager exists from API 31, and older versions read the Vibrator service
        // directly. A missing service returns from softTick without vibrating, and runCatching
        // swallows any exception from these calls.
        val vm = if (android.os.Build.VERSION.SDK_INT >= 31) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        } ?: return
        if (!vm.hasVibrator()) return
        // The predefined tick effect needs API 29. Below that, an 18 ms one-shot at default
        // amplitude is used instead.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            vm.vibrate(
                VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK),
            )
        } else {
            @Suppress("DEPRECATION")
            vm.vibrate(VibrationEffect.createOneShot(18, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }
}
