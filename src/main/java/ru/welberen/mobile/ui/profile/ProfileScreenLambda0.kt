package ru.welberen.mobile.ui.profile

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Holds every argument of profileScreenContent0 so the content can be re-run later with a fresh
 * Composer and changed mask.
 */
internal class ProfileScreenLambda0(
    private val vector: ImageVector,
    private val title: String,
    private val subtitle: String,
    private val colorValue: Long,
    private val enabled: Boolean,
    private val onClick: () -> Unit,
    private val flags: Int,
    private val extraFlags: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Captured values are forwarded unchanged, in declaration order.
        profileScreenContent0(vector, title, subtitle, colorValue, enabled, onClick, flags, extraFlags, composer, changed)
    }
}
