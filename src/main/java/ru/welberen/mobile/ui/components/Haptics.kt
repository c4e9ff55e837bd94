package ru.welberen.mobile.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback

/** Тактильные реакции приложения: лёгкий тик и отклик длинного нажатия. */
@Composable
fun rememberAppHaptics(): AppHaptics {
    // Keyed on haptic, so both lambdas keep their identity across recompositions and are rebuilt
    // only when the provider changes.
    val haptic = LocalHapticFeedback.current
    return AppHaptics(
        remember(haptic) { { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) } },
        remember(haptic) { { haptic.performHapticFeedback(HapticFeedbackType.LongPress) } },
    )
}

/**
 * [tick] — лёгкий отклик (перетаскивание, зум), [confirm] — отчётливый (подтверждение действия).
 */
class AppHaptics(
    val tick: () -> Unit,
    val confirm: () -> Unit,
) {
    // A tap that selects something, such as a like, gets the light tick rather than the stronger
    // confirm.
    fun tapSelect() = tick()
}
