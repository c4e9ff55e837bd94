/*
 * Renders the theme picker and the optional update link inside one glass card: one SettingsRow per
 * ThemeMode, then a divider and an update row. The card keeps no state of its own. It reads
 * themeMode from the caller and reports taps through onThemeChange, so the highlight moves only
 * once the caller passes the new mode back in.
 */
package ru.welberen.mobile.ui.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BrightnessAuto
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import ru.welberen.mobile.ui.components.GlassCard
import ru.welberen.mobile.ui.theme.AppTheme
import ru.welberen.mobile.ui.theme.ThemeMode
import ru.welberen.mobile.ui.theme.blue800

/**
 * The appearance card: light, dark or system theme (the chosen one takes no tap), and the app
 * update screen when [onOpenUpdate] is given.
 */
@Composable
internal fun AppearanceCard(
    themeMode: ThemeMode,
    onThemeChange: (ThemeMode) -> Unit,
    onOpenUpdate: (() -> Unit)?,
) {
    GlassCard(Modifier.fillMaxWidth()) {
        Text("Оформление", color = AppTheme.colors.onSurface, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        // Rows follow the enum's declaration order: LIGHT, DARK, SYSTEM. The when below is
        // exhaustive, so a new ThemeMode entry won't compile until it gets its own icon and texts.
        ThemeMode.entries.forEach { mode ->
            val (vector, title, subtitle) = when (mode) {
                ThemeMode.LIGHT -> Triple(Icons.Outlined.LightMode, "Светлая", "Светлое оформление")
                ThemeMode.DARK -> Triple(Icons.Outlined.DarkMode, "Тёмная", "Тёмное оформление")
                ThemeMode.SYSTEM -> Triple(Icons.Outlined.BrightnessAuto, "Как в системе", "По настройке устройства")
            }
            // Exactly one row matches. With themeMode = DARK, the DARK row reads "Тёмное
            // оформление · выбрана", is tinted blue800 and is disabled, while LIGHT and SYSTEM
            // stay muted and tappable.
            val chosen = mode == themeMode
            SettingsRow(
                vector, title, if (chosen) "$subtitle · выбрана" else subtitle,
                if (chosen) blue800 else AppTheme.colors.iconMuted, !chosen,
            ) { onThemeChange(mode) }
        }
        // The divider and the row appear together only when a callback exists; the callback is
        // passed straight through as the row's onClick.
        if (onOpenUpdate != null) {
            SoftDivider()
            SettingsRow(
                Icons.Outlined.SystemUpdate, "Обновление приложения", "Проверить новую версию",
                blue800, true, onOpenUpdate,
            )
        }
    }
}
