package ru.welberen.mobile.ui.profile

import androidx.compose.runtime.Composer
import ru.welberen.mobile.data.User
import ru.welberen.mobile.ui.theme.ThemeMode

/**
 * Captures every argument of profileScreenContent13 and replays them on each invocation.
 */
internal class ProfileScreenLambda13(
    private val user: User,
    private val profileTypeLabel: String,
    private val onNameChange: (String) -> Unit,
    private val onEditName: () -> Unit,
    private val onEditEmail: () -> Unit,
    private val textRes: Int,
    private val onEditPhone: () -> Unit,
    private val iconRes: Int,
    private val onEditRole: () -> Unit,
    private val onLogout: () -> Unit,
    private val onOpenLms: (() -> Unit)?,
    private val onOpenTos: (() -> Unit)?,
    private val onOpenHelp: (() -> Unit)?,
    private val onOpenSettings: (() -> Unit)?,
    private val themeMode: ThemeMode,
    private val onThemeChange: (ThemeMode) -> Unit,
    private val flags: Int,
    private val extraFlags: Int,
    private val defaultFlags: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // The argument order must match profileScreenContent13's parameters exactly. Neighbours
        // share types, such as textRes and iconRes (both Int), so a swap would still compile.
        profileScreenContent13(
            user, profileTypeLabel, onNameChange, onEditName, onEditEmail,
            textRes, onEditPhone, iconRes, onEditRole, onLogout,
            onOpenLms, onOpenTos, onOpenHelp, onOpenSettings,
            themeMode, onThemeChange, flags, extraFlags, defaultFlags,
            composer, changed,
        )
    }
}
