/*
 * Defines the app's two fixed colour sets and installs one of them, together with a matching
 * Material scheme, for a subtree. WelberenTheme picks light or dark from a single Boolean,
 * provides the AppColors set through a composition local and wraps MaterialTheme. Custom
 * components read AppTheme.colors, while Material components read MaterialTheme.colorScheme. Both
 * are chosen by the same flag, so they can't disagree about light or dark.
 */
package ru.welberen.mobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Выбор темы в настройках: светлая, тёмная или как в системе. */
enum class ThemeMode { LIGHT, DARK, SYSTEM }

/**
 * Light values for every AppColors field. Each AppTheme.colors read in light mode comes from here,
 * and LightScheme reuses several of them so Material and custom surfaces match.
 */
val LightAppColors = AppColors(
    isDark = false,

    background = Color(0xFFF3F6FB),
    surface = Color(0xFFFFFFFF),
    card = Color(0xFFFFFFFF),
    surfaceVariant = Color(0xFFEEF2F8),

    onSurface = Color(0xFF14171C),
    secondaryText = Color(0xFF5B6472),
    mutedText = Color(0xFF8A93A1),

    inkSecondary = Color(0xFF6B7280),
    inkTertiary = Color(0xFF9AA1AD),

    sectionLabel = Color(0xFF6B7A90),

    divider = Color(0x1F0F172A),
    outline = Color(0x2E0F172A),

    fieldFill = Color(0xFFFFFFFF),

    iconMuted = Color(0xFF8A93A1),

    primary = blue800,
    accentRed = Color(0xFFD32F2F),

    authInk = Color(0xFF14171C),
    authMuted = Color(0xFF6B7280),

    warningBg = Color(0xFFFFF3E0),
    warningSoftBg = Color(0xFFFFF8EC),
    warningBorder = Color(0xFFFFCC80),

    bubbleMine = Color(0xFFDCEBFF),
    bubbleOther = Color(0xFFFFFFFF),
    chatInputBg = Color(0xFFFFFFFF),
    chatDatePill = Color(0xCCE9EEF5),
    chatMetaMine = Color(0xFF4A6A94),
    chatVoiceTrackMine = blue800,
    chatVoiceTrackOther = Color(0xFF9AA7B8),

    glassAmbientTop = Color(0xFFE8F1FF),
    glassAmbientMid = Color(0xFFF4F7FC),
    glassAmbientBottom = Color(0xFFEEEFFA),
    glassOrb1 = Color(0x592F80ED),
    glassOrb2 = Color(0x405E35B1),
    glassOrb3 = Color(0x4026C6DA),
    glassFill = Color(0xB8FFFFFF),
    glassFillTop = Color(0xE6FFFFFF),
    glassBorder = Color(0x291E3A66),
    glassNavFill = Color(0xCCFFFFFF),
    glassNavFillTop = Color(0xF2FFFFFF),
    glassHeaderTop = Color(0xF2FFFFFF),
    glassHeaderBottom = Color(0xD9F4F8FF),
    glassFieldFocused = Color(0xFFFFFFFF),
    glassFieldUnfocused = Color(0xCCFFFFFF),
    glassDialog = Color(0xFFF9FBFE),
    sheetContainer = Color(0xFFF7F9FC),

    shimmerBase = Color(0xFFE6EBF2),
    shimmerHighlight = Color(0xFFF7F9FC),
)

/**
 * Dark counterpart, filled field by field with the same names as the light set; in dark mode every
 * AppTheme.colors read resolves here instead.
 */
val DarkAppColors = AppColors(
    isDark = true,

    background = Color(0xFF0E1116),
    surface = Color(0xFF171B22),
    card = Color(0xFF1C212A),
    surfaceVariant = Color(0xFF252B35),

    onSurface = Color(0xFFE8EBF0),
    secondaryText = Color(0xFFA3ACB9),
    mutedText = Color(0xFF7C8594),

    inkSecondary = Color(0xFF9AA3B0),
    inkTertiary = Color(0xFF6F7886),

    sectionLabel = Color(0xFF8E9BB0),

    divider = Color(0x1FFFFFFF),
    outline = Color(0x33FFFFFF),

    fieldFill = Color(0xFF1F242D),

    iconMuted = Color(0xFF7C8594),

    primary = Color(0xFF64A5F0),
    accentRed = Color(0xFFFF6B6B),

    authInk = Color(0xFFE8EBF0),
    authMuted = Color(0xFFA3ACB9),

    warningBg = Color(0xFF3A2A12),
    warningSoftBg = Color(0xFF2C2214),
    warningBorder = Color(0xFF6B4A1A),

    bubbleMine = Color(0xFF1E3A5F),
    bubbleOther = Color(0xFF232935),
    chatInputBg = Color(0xFF1C212A),
    chatDatePill = Color(0xCC232935),
    chatMetaMine = Color(0xFF9DB7D9),
    chatVoiceTrackMine = Color(0xFF64A5F0),
    chatVoiceTrackOther = Color(0xFF5C6675),

    glassAmbientTop = Color(0xFF0F1724),
    glassAmbientMid = Color(0xFF0E1116),
    glassAmbientBottom = Color(0xFF111522),
    glassOrb1 = Color(0x402F80ED),
    glassOrb2 = Color(0x335E35B1),
    glassOrb3 = Color(0x2626C6DA),
    glassFill = Color(0xB31C212A),
    glassFillTop = Color(0xCC232935),
    glassBorder = Color(0x1FFFFFFF),
    glassNavFill = Color(0xCC171B22),
    glassNavFillTop = Color(0xE6202630),
    glassHeaderTop = Color(0xFF1A1F28),
    glassHeaderBottom = Color(0xFF171B22),
    glassFieldFocused = Color(0xFF252B35),
    glassFieldUnfocused = Color(0xFF1F242D),
    glassDialog = Color(0xFF1E232C),
    sheetContainer = Color(0xFF1A1F27),

    shimmerBase = Color(0xFF232833),
    shimmerHighlight = Color(0xFF2F3541),
)

/**
 * Defaults to LightAppColors, so a read outside WelberenTheme gets light colours instead of
 * failing. Because it is static, changing the provided value recomposes everything inside the
 * provider, not only the readers; this suits a value that changes only when the theme flips.
 */
private val LocalAppColors = staticCompositionLocalOf { LightAppColors }

/** Доступ к расширенным цветам текущей темы. */
object AppTheme {
    /**
     * Resolves to the set provided by the nearest WelberenTheme, or to the light default; it can
     * be read only from composable code.
     */
    val colors: AppColors
        @Composable
        @ReadOnlyComposable
        get() = LocalAppColors.current
}

// The Material scheme is built from the same AppColors, so Material components and the glass
// components agree on background, surface and text. Buttons use white text on primary,
// secondary and error, so the dark variants stay mid-tone rather than pastel.
private val LightScheme = lightColorScheme(
    primary = blue800,
    onPrimary = Color.White,
    primaryContainer = blue50,
    onPrimaryContainer = Color(0xFF0D3C7A),
    secondary = Color(0xFF546E7A),
    onSecondary = Color.White,
    background = LightAppColors.background,
    onBackground = LightAppColors.onSurface,
    surface = LightAppColors.surface,
    onSurface = LightAppColors.onSurface,
    surfaceVariant = LightAppColors.surfaceVariant,
    onSurfaceVariant = LightAppColors.secondaryText,
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFF9FBFE),
    surfaceContainer = Color(0xFFF5F7FB),
    surfaceContainerHigh = Color(0xFFF0F3F8),
    surfaceContainerHighest = Color(0xFFEAEEF5),
    outline = Color(0xFF8A93A1),
    outlineVariant = Color(0xFFDDE3EC),
    error = LightAppColors.accentRed,
    onError = Color.White,
)

/**
 * Its primary is a literal of its own, not DarkAppColors.primary, so in dark mode Material buttons
 * and code reading AppTheme.colors.primary don't share one blue. In light mode both use blue800.
 */
private val DarkScheme = darkColorScheme(
    primary = Color(0xFF3D7FD6),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF1E3A5F),
    onPrimaryContainer = Color(0xFFD6E6FF),
    secondary = Color(0xFF607D8B),
    onSecondary = Color.White,
    background = DarkAppColors.background,
    onBackground = DarkAppColors.onSurface,
    surface = DarkAppColors.surface,
    onSurface = DarkAppColors.onSurface,
    surfaceVariant = DarkAppColors.surfaceVariant,
    onSurfaceVariant = DarkAppColors.secondaryText,
    surfaceContainerLowest = Color(0xFF0B0E12),
    surfaceContainerLow = Color(0xFF151920),
    surfaceContainer = Color(0xFF1A1F27),
    surfaceContainerHigh = Color(0xFF20252E),
    surfaceContainerHighest = Color(0xFF262C36),
    outline = Color(0xFF7C8594),
    outlineVariant = Color(0xFF2E3440),
    error = Color(0xFFE5534B),
    onError = Color.White,
)

/**
 * Takes a resolved Boolean, not a ThemeMode; turning SYSTEM into light or dark happens before this
 * call.
 */
@Composable
fun WelberenTheme(
    darkTheme: Boolean,
    content: @Composable () -> Unit,
) {
    // One flag selects both sets: darkTheme = true gives DarkAppColors and DarkScheme together,
    // and false gives LightAppColors and LightScheme.
    val appColors = if (darkTheme) DarkAppColors else LightAppColors
    // The provider encloses MaterialTheme and the content, so every AppTheme.colors read inside
    // content resolves to appColors.
    CompositionLocalProvider(LocalAppColors provides appColors) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkScheme else LightScheme,
            content = content,
        )
    }
}
